package com.google.studiobot.ui

import com.google.studiobot.ui.querybox.QueryBoxUiState

/** The screen the trajectory panel shows. */
sealed interface TrajectoryUiState {
  /** Shown while the panel starts. */
  data object Initializing : TrajectoryUiState

  /** A model provider's setup. */
  data class Onboarding(
    val onboardingUiState: OnboardingUiState,
    val tierBadgeUiState: TierBadgeUiState,
  ) : TrajectoryUiState

  /** Asks the user to approve sharing context before chatting. */
  data object ContextApproval : TrajectoryUiState

  /** The conversation store is used by another instance. */
  data object ConversationStoreLocked : TrajectoryUiState

  /** The chat: top bar, timeline, banners, query box and footer. */
  data class Timeline(
    val timelineState: TimelineUiState,
    val topBarState: TopBarUiState,
    val queryBoxState: QueryBoxUiState,
    val modelPickerState: ModelPickerUiState,
    val banners: List<BannerUiState>,
    val permissionsApprovalUiState: PermissionsApprovalUiState,
    val tierBadgeUiState: TierBadgeUiState,
    val contextUsageState: ContextUsageUiState,
    /** False when the query box must not accept queries (e.g. the model API is retired). */
    val isEnabled: Boolean = true,
  ) : TrajectoryUiState
}
