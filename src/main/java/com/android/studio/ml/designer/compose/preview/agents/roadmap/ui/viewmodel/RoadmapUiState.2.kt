package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap

/**
 * The UI State of a roadmap.
 * For example the displayed progress, the timer baselines and the phases with their steps.
 */
data class RoadmapUiState(
    val name: String,
    val overallStatus: Roadmap.RoadmapStep.StepStatus,
    val progressFraction: Float,
    val currentStepNumber: Int,
    val totalSteps: Int,
    val totalElapsedTimeMillis: Long = 0L,
    val runningStepLastResumeTimeMillis: Long? = null,
    val phases: List<PhaseUiState>,
) {
  /**
   * activeDurationMillis is the stored baseline and stays null when no duration should be shown.
   * lastResumeTimeMillis is set only while the step is running, so its time keeps ticking.
   */
  data class StepUiState(
      val id: String,
      val name: String,
      val status: Roadmap.RoadmapStep.StepStatus,
      val activeDurationMillis: Long? = null,
      val lastResumeTimeMillis: Long? = null,
      val message: String?,
      val artifactPath: String? = null,
  )

  data class PhaseUiState(
    val name: String,
    val steps: List<StepUiState>,
  )
}

/**
 * True when no phase contains any step.
 */
val RoadmapUiState.hasNoSteps: Boolean
  get() = phases.all { it.steps.isEmpty() }

// Renders a translated status name on screen.
val Roadmap.RoadmapStep.StepStatus.label: String
  get() = when (this) {
    // The when lists every status so it stays exhaustive. A new status needs its own bundle key
    // here.
    Roadmap.RoadmapStep.StepStatus.COMPLETED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.completed")
    Roadmap.RoadmapStep.StepStatus.RUNNING -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.in_progress")
    Roadmap.RoadmapStep.StepStatus.WAITING_FOR_USER -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.action_required")
    Roadmap.RoadmapStep.StepStatus.FAILED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.failed")
    Roadmap.RoadmapStep.StepStatus.PAUSED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.paused")
    Roadmap.RoadmapStep.StepStatus.PENDING -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.pending")
    Roadmap.RoadmapStep.StepStatus.SKIPPED -> StudioGeminiBundle.message("designer.ml.roadmap.sidebar.status.skipped")
  }

/**
 * Returns the step's active duration up to [currentTime], or null if the step has none.
 * If the step has a last resume timestamp, the time elapsed since then is added to the baseline.
 * Otherwise it just returns the baseline.
 */
fun RoadmapUiState.StepUiState.activeDuration(currentTime: Long): Long? {
  // Without a baseline the resume timestamp is ignored and no duration is reported.
  val baseline = activeDurationMillis ?: return null
  return calculateTickingDuration(baseline, lastResumeTimeMillis, currentTime)
}

/**
 * Calculates the total active duration up to this point in time of the current plan.
 * This is the accumulated step duration. The time spent in the running step is added
 * to the baseline.
 */
fun RoadmapUiState.activeDuration(currentTime: Long): Long {
  return calculateTickingDuration(totalElapsedTimeMillis, runningStepLastResumeTimeMillis, currentTime)
}

/**
 * Adds the time from the last resume until the current timestamp (never negative) to the baseline.
 */
private fun calculateTickingDuration(baseline: Long, lastResumeTime: Long?, currentTime: Long): Long {
  if (lastResumeTime != null) {
    // A current time before the resume time adds nothing instead of shrinking the baseline.
    // Example: baseline 5000, resume 10000 and now 12500 gives 7500, while now 9000 gives 5000.
    val sessionDuration = (currentTime - lastResumeTime).coerceAtLeast(0L)
    return baseline + sessionDuration
  }

  return baseline
}
