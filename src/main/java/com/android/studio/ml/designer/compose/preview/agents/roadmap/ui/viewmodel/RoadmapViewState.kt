package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap

/**
 * Represents the state for the Roadmap UI, handling cases where the roadmap feature may not be
 * available.
 */
internal sealed interface RoadmapViewState {
    /** The state when the roadmap is not available for the current session. */
    data object NotAvailable : RoadmapViewState

    /** The state when the roadmap is active and contains UI-ready data. */
    data class Active(val uiState: RoadmapUiState) : RoadmapViewState

    // Whether the roadmap is active and its current step is running.
    fun isRunning(): Boolean =
        this is Active && uiState.currentStatus == Roadmap.RoadmapStep.StepStatus.RUNNING
}
