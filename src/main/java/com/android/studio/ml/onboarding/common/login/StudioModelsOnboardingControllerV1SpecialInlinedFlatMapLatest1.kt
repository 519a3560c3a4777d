package com.android.studio.ml.onboarding.common.login

import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Combines app and user settings to compute a fresh snapshot, ensuring updates when onboarding
 * completes or user preferences change. Emits an incomplete snapshot when the user isn't resolved.
 */
internal suspend fun FlowCollector<StudioModelsOnboardingControllerV1.OnboardingSnapshot>.emitOnboardingState(
  controller: StudioModelsOnboardingControllerV1,
  userInfoState: GeminiUserResolver.UserInfoState
) {
  // Any state other than Resolved leaves userInfo null and takes the incomplete branch.
  val userInfo = (userInfoState as? GeminiUserResolver.UserInfoState.Resolved)?.userInfo

  val freshSnapshotProvider =
    if (userInfo != null) {
        // Both input values are ignored. Each change to either one recomputes the snapshot from
        // the controller, and nothing is emitted until both flows have emitted once.
        combine(
          controller.appSettings.isOnboardingCompleted,
          controller.userSettings
            .getSettingsFlow(
              userInfo.authorizedUser.profileInfo.email
            ),
        ) { _, _ ->
          controller.computeOnboardingSnapshot(userInfoState)
        }
      } else {
        flowOf(StudioModelsOnboardingControllerV1.OnboardingSnapshot(null, ModelOnboarder.State.Incomplete))
      }

  emitAll(freshSnapshotProvider)
}
