package com.google.studiobot.controller

/** The screens of the trajectory panel, as [TrajectoryScreenMachine] decides them. */
sealed interface ScreenState {
  /** The panel starts. */
  data object Initializing : ScreenState

  /** The setup of model providers, [preSelectedProviderId] first when given. */
  data class Onboarding(val preSelectedProviderId: String?) : ScreenState

  /** The user must approve sharing context. */
  data object ContextApproval : ScreenState

  /** Another IDE instance holds the conversations. */
  data object ConversationStoreLocked : ScreenState

  /** The chat. */
  data object Timeline : ScreenState
}
