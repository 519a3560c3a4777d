/*
 * Turns a domain Roadmap into UI state. Each phase's step ids are resolved in phase order into one
 * flat list, which drives the counts, current step number, overall status and timing, while each
 * phase keeps its own mapped steps. The timing fields are baselines that the activeDuration
 * helpers advance later.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap

/**
 * Project the raw data into processed RoadmapUiState.
 * Centralize logic about preparing data for UI.
 * This is achieved by ordering the steps by phase, then calculating time and index.
 */
internal fun Roadmap.toUiState(): RoadmapUiState {
  // Step ids with no entry in steps are dropped, so every total counts only steps that resolve.
  val uiSteps = phases.flatMap { phase -> phase.stepIds.mapNotNull { steps[it] } }

  val totalSteps = uiSteps.size
  val totalCompleted = uiSteps.count { it.status.isFinished }

  // A value of -1 means all steps are finished. For example, three finished steps give step number
  // 3 and COMPLETED, and an empty roadmap gives 0 and PENDING.
  val activeStepIndex = uiSteps.indexOfFirst { !it.status.isFinished }
  val currentStepNumber = if (activeStepIndex != -1) activeStepIndex + 1 else totalSteps
  val overallStatus = when {
    totalSteps == 0 -> Roadmap.RoadmapStep.StepStatus.PENDING
    activeStepIndex != -1 -> uiSteps[activeStepIndex].status
    else -> Roadmap.RoadmapStep.StepStatus.COMPLETED
  }

  val globalElapsedMillis = uiSteps.sumOf { it.stepDuration.accumulatedActiveDurationMillis }
  // Only the first RUNNING step's resume time drives the roadmap-wide ticking.
  val runningStepTimestamp = uiSteps.firstOrNull { it.status == Roadmap.RoadmapStep.StepStatus.RUNNING }?.stepDuration?.lastResumeTimeMillis

  return RoadmapUiState(
    title = name,
    currentStatus = overallStatus,
    overallProgress = if (totalSteps == 0) 0f else totalCompleted.toFloat() / totalSteps,
    currentStepNumber = currentStepNumber,
    totalSteps = totalSteps,
    totalElapsedTimeMillis = globalElapsedMillis,
    runningStepLastResumeTimeMillis = runningStepTimestamp,
    phases = phases.map { phase ->
      RoadmapUiState.PhaseUiState(
        name = phase.name,
        steps = phase.stepIds.mapNotNull { steps[it] }.map { mapStep(it) }
      )
    }
  )
}

/**
 * Maps a domain step to its UI state. Pending and skipped steps carry no active duration.
 */
private fun mapStep(step: Roadmap.RoadmapStep): RoadmapUiState.StepUiState {
  // Only RUNNING steps keep a resume time, so every other step shows a frozen duration.
  val isReady = step.status == Roadmap.RoadmapStep.StepStatus.PENDING || step.status == Roadmap.RoadmapStep.StepStatus.SKIPPED
  return RoadmapUiState.StepUiState(
    id = step.id,
    name = step.name,
    status = step.status,
    activeDurationMillis = if (isReady) null else step.stepDuration.accumulatedActiveDurationMillis,
    lastResumeTimeMillis = if (step.status == Roadmap.RoadmapStep.StepStatus.RUNNING) step.stepDuration.lastResumeTimeMillis else null,
    message = step.message,
    artifactPath = step.artifactPath.takeIf { it.isNotBlank() }
  )
}
