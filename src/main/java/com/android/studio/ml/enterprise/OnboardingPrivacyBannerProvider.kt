/*
 * Emits a privacy-notice banner for the chat timeline, with a variant chosen by the signed-in
 * user's tier. banner() follows the user-info state flow and, for each new value, switches to the
 * onboarding controller's shouldShowPrivacyBanner flow for that user's email. It maps false to
 * null and true to either an enterprise (CCPA) or a consumer data-usage banner. The dismiss
 * actions record the banner as seen for that email through the same controller. isVisibleForModel
 * checks the current user-info snapshot against a provider class string. Both dependencies are
 * lambdas, called again on each use rather than stored once.
 */
package com.android.studio.ml.enterprise

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.studiobot.controller.Banner
import com.google.studiobot.controller.Banner.Action
import com.google.studiobot.controller.Banner.Icons
import com.google.studiobot.controller.TimelineBannerProvider
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Provides a timeline banner for user onboarding regarding data privacy and training usage. */
class OnboardingPrivacyBannerProvider(
  private val userInfoProvider: () -> GeminiUserInfoProvider = { GeminiUserInfoProvider.current() },
  private val onboardingController: () -> StudioModelsOnboardingController = { StudioModelsOnboardingController.getInstance() },
) : TimelineBannerProvider {

  companion object {
    /**
     * Both banner variants share this ID, so the timeline sees one banner identity whatever the
     * tier.
     */
    const val ID = "onboarding-privacy-banner"
    /**
     * Compared against providerClass in isVisibleForModel: enterprise users match "Gemini" and
     * consumer users match "AICode".
     */
    private const val CCPA_PROVIDER_CLASS = "Gemini"
    private const val AICODE_PROVIDER_CLASS = "AICode"
  }

  override fun banner(project: Project): Flow<Banner?> {
    // flatMapLatest cancels the previous account's show-flow when user info changes. If userInfo,
    // authorizedUser, profileInfo or email is null, flowOf(null) emits one null and no banner.
    return userInfoProvider().userInfo.flatMapLatest { userInfo ->
      userInfo
        ?.authorizedUser
        ?.profileInfo
        ?.email
        ?.let { email ->
          onboardingController()
            .shouldShowPrivacyBanner(email)
            .map { shouldShow ->
              if (!shouldShow) {
                null
              } else when {
                // Enterprise is checked before consumer, so a user matching both predicates gets
                // the CCPA banner.
                GeminiUserInfo.isEnterprise(userInfo) -> {
                  Banner(
                    ID,
                    GiasEnterpriseBundle.message("sml.studiobot.onboarding.consent.ccpa.chat.banner.whats.new"),
                    Icons.Info,
                    primaryAction =
                      Action(GiasEnterpriseBundle.message("sml.studiobot.onboarding.consent.ccpa.chat.banner.manage")) {
                        // If settings() returns null, the click does nothing.
                        settings()?.showSettingsAndExpandGroupWithStudioBotRoot(StudioBotSettingsConfigurable.ConsentSection.ID)
                      },
                    secondaryAction = Action(GiasEnterpriseBundle.message("sml.studiobot.onboarding.consent.ccpa.chat.banner.dont.show.again")) {
                      // Marks only the CCPA flag for this email. The consumer banner uses a
                      // separate flag.
                      onboardingController().markCcpaBannerAsSeen(email)
                    },
                    overflowActions =
                      listOf(
                        Action(GiasEnterpriseBundle.message("sml.studiobot.onboarding.consent.ccpa.chat.banner.faqs")) {
                          StudioModelsPrivacyFaqs.browseCcpaChatFaq()
                        }
                      ),
                  )
                }

                GeminiUserInfo.isConsumer(userInfo) -> {
                  Banner(
                    ID,
                    GiasConsumerBundle.message("sml.gias.banner.data.usage.subtitle"),
                    Icons.Info,
                    primaryAction = Action(GiasConsumerBundle.message("sml.gias.banner.data.usage.description.button")) {
                      StudioModelsConsumerOnboarding.browseDescriptionPage()
                    },
                    secondaryAction = Action(GiasConsumerBundle.message("sml.gias.banner.data.usage.dismiss.button")) {
                      // Marks the AICode data-usage flag, which is distinct from the enterprise
                      // CCPA flag.
                      onboardingController().markAicodeDatausageBannerAsSeen(email)
                    },
                    overflowActions =
                      listOf(
                        Action(GiasConsumerBundle.message("sml.gias.banner.data.usage.disable.button")) {
                          StudioModelsConsumerOnboarding.browseDisableModelTrainingPage()
                        },
                        Action(GiasConsumerBundle.message("sml.gias.banner.privacy.policy")) {
                          StudioModelsConsumerOnboarding.browsePrivacyPolicy()
                        },
                      ),
                  )
                }

                else -> {
                  // A user who is neither consumer nor enterprise gets no banner even when
                  // shouldShow is true.
                  null
                }
              }
            }
        } ?: flowOf(null)
    }
  }

  override fun isVisibleForModel(providerClass: String?): Boolean {
    // Reads the state flow's current value synchronously, so a missing user gives false.
    val userInfo = userInfoProvider().userInfo.value ?: return false
    return when {
      // Example: a consumer user with providerClass "Gemini" gets false, and with "AICode" gets
      // true. A null providerClass never matches.
      GeminiUserInfo.isConsumer(userInfo) -> providerClass == AICODE_PROVIDER_CLASS
      GeminiUserInfo.isEnterprise(userInfo) -> providerClass == CCPA_PROVIDER_CLASS
      else -> false
    }
  }
}
