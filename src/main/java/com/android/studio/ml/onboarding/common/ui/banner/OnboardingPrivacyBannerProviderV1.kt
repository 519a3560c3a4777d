package com.android.studio.ml.onboarding.common.ui.banner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.bot.ui.compose.timeline.TimelineBannerProviderV1
import com.android.studio.ml.onboarding.common.login.StudioModelsOnboardingControllerV1
import com.intellij.openapi.project.Project

/**
 * Composable provider for the privacy banner in the timeline UI.
 *
 * This provider integrates into the timeline flow system to display the onboarding privacy banner.
 * It only renders when the user requires the banner based on the shared onboarding controller.
 *
 * @property userInfoProvider Provider for Gemini user information
 * @property onboardingController Controller for onboarding state management
 */
class OnboardingPrivacyBannerProviderV1(
  private val userInfoProvider: () -> GeminiUserInfoProvider = {
    GeminiUserInfoProvider.current()
  },
  private val onboardingController: () -> StudioModelsOnboardingControllerV1 = {
    StudioModelsOnboardingControllerV1.getInstance()
  },
) : TimelineBannerProviderV1 {

  @Composable
  override fun shouldShow(project: Project): Boolean {
    val userInfo by userInfoProvider().userInfo.collectAsState()
    // With no signed-in user or no email, the banner is hidden.
    val email = userInfo?.authorizedUser?.profileInfo?.email ?: return false

    // The flow is keyed on email, so it is created again only when the email changes. Without
    // remember, every recomposition would make a new flow and restart its collection.
    val shouldShowFlow =
      remember(email) { onboardingController().shouldShowPrivacyBanner(email) }
    return shouldShowFlow.collectAsState().value
  }

  @Composable
  override fun Render(project: Project) {
    val userInfo by userInfoProvider().userInfo.collectAsState()
    val info = userInfo ?: return

    // Dismissal is recorded for the email of the user shown at composition time.
    OnboardingPrivacyBanner(
      PrivacyBannerContext.Timeline(project = project, userInfo = info),
      onDismiss = { onboardingController().dismissPrivacyBanner(info.authorizedUser.profileInfo.email) }
    ) {}
  }
}
