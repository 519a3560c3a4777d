package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel

import com.android.studio.ml.StudioGeminiBundle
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

/** True when no phase contains any step. */
val RoadmapUiState.hasNoSteps: Boolean
  get() = phases.all { it.steps.isEmpty() }

/** The translated name of the status, shown on screen. */
val StepStatus.label: String
  get() = when (this) {
    StepStatus.COMPLETED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.completed")
    StepStatus.RUNNING -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.in_progress")
    StepStatus.WAITING_FOR_USER -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.action_required")
    StepStatus.FAILED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.failed")
    StepStatus.PAUSED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.paused")
    StepStatus.PENDING -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.pending")
    StepStatus.SKIPPED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.skipped")
  }

/** The translated name of the status, as [label]. */
@JvmName("labelOf")
fun StepStatus.getLabel(): String = label

/** The roadmap's active time up to [currentTimeMs]: its steps' time, the running one ticking. */
fun getActiveDuration(uiState: RoadmapUiState, currentTimeMs: Long): Long =
  tickingDuration(uiState.totalElapsedTimeMillis, uiState.runningStepLastResumeTimeMillis, currentTimeMs)

/** The step's active time up to [currentTimeMs], ticking while it runs; null if it has none. */
fun getActiveDuration(step: RoadmapUiState.StepUiState, currentTimeMs: Long): Long? {
  val baseline = step.activeDurationMillis ?: return null
  return tickingDuration(baseline, step.lastResumeTimeMillis, currentTimeMs)
}

// The baseline plus the time since the last resume, never negative.
private fun tickingDuration(baseline: Long, lastResumeTime: Long?, currentTime: Long): Long =
  baseline + (lastResumeTime?.let { (currentTime - it).coerceAtLeast(0L) } ?: 0L)
