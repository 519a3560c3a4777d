package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * Decides which screen the trajectory panel shows. Context approval comes first, then a locked
 * conversation store, then the start screen until the conversations are loaded; then the screen
 * the user asked for, else onboarding while no provider offers a model but one can be set up,
 * else the timeline.
 */
class TrajectoryScreenMachine(
  coroutineScope: CoroutineScope,
  modelProviders: Iterable<ModelApiProvider>,
  contextSharingSettingProvider: ContextSharingSettingProvider?,
  conversationsState: Flow<ConversationsState>,
) {
  // The screen the user picked (onboarding from the model picker, or back to the timeline).
  private val requestedScreen = MutableStateFlow<ScreenState?>(null)

  private val needsOnboarding: Flow<Boolean> =
    modelProviders.map { it.state }.let { states ->
      if (states.isEmpty()) {
        flowOf(false)
      } else {
        combine(states) { all ->
          all.none { it is ModelApiProviderState.Available && it.models.isNotEmpty() } &&
            all.any { it is ModelApiProviderState.OnboardingRequired }
        }
      }
    }

  /** The screen to show. */
  val currentScreen: StateFlow<ScreenState> =
    combine(
        contextSharingSettingProvider?.requiresApproval ?: flowOf(false),
        conversationsState,
        needsOnboarding,
        requestedScreen,
      ) { requiresApproval, conversations, onboarding, requested ->
        when {
          requiresApproval -> ScreenState.ContextApproval
          conversations is ConversationsState.Locked -> ScreenState.ConversationStoreLocked
          conversations !is ConversationsState.Loaded -> ScreenState.Initializing
          requested != null -> requested
          onboarding -> ScreenState.Onboarding(preSelectedProviderId = null)
          else -> ScreenState.Timeline
        }
      }
      .stateIn(coroutineScope, SharingStarted.Eagerly, ScreenState.Initializing)

  /** Shows the setup of providers, [providerId] first when given. */
  fun toOnboarding(providerId: String?) {
    requestedScreen.value = ScreenState.Onboarding(providerId)
  }

  /** Shows the timeline. */
  fun toTimeline() {
    requestedScreen.value = ScreenState.Timeline
  }
}
