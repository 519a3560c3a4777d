package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap.RoadmapStep.StepStatus

/**
 * These are data classes, so states compare by field values. Phases default to empty, even when
 * totalSteps is not zero.
 */
data class RoadmapUiState(
  val title: String,
  val currentStatus: StepStatus,
  val overallProgress: Float,
  val currentStepNumber: Int,
  val totalSteps: Int,
  val totalElapsedTimeMillis: Long,
  val runningStepLastResumeTimeMillis: Long?,
  val phases: List<PhaseUiState> = emptyList(),
) {
  data class PhaseUiState(
    val name: String,
    val steps: List<StepUiState>,
  )

  data class StepUiState(
    val id: String,
    val name: String,
    val status: StepStatus,
    val activeDurationMillis: Long?,
    val lastResumeTimeMillis: Long?,
    val message: String?,
    val artifactPath: String?,
  )
}
