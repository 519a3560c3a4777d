package com.android.studio.ml.onboarding.common.v2

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.StateFlow

/** Keeps the signed-in user's onboarding state and completes the onboarding flows. */
interface StudioModelsOnboardingController {
  /** The state of the user's session. */
  val sessionState: StateFlow<GeminiUserSessionState>

  /** The onboarded user's info; null unless [sessionState] is complete. */
  val activeUserInfo: StateFlow<GeminiUserInfo?>

  suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow)

  fun completeConsumerOnboarding(userInfo: GeminiUserInfo.Consumer, isDasher: Boolean)

  suspend fun completeEnterpriseOnboarding(userInfoState: GeminiUserResolver.UserInfoState)

  fun completeFreeDasherOnboarding(userInfoState: GeminiUserResolver.UserInfoState.UndecidedDasher)

  fun shouldShowPrivacyBanner(email: String): StateFlow<Boolean>

  fun dismissPrivacyBanner(email: String)

  /** Dismisses the enterprise (CCPA) privacy banner for [email]. */
  fun markCcpaBannerAsSeen(email: String) = dismissPrivacyBanner(email)

  /** Dismisses the consumer data-usage banner for [email]. */
  fun markAicodeDatausageBannerAsSeen(email: String) = dismissPrivacyBanner(email)

  companion object {
    /** The controller registered as the application service. */
    fun getInstance(): StudioModelsOnboardingController = service()
  }
}
