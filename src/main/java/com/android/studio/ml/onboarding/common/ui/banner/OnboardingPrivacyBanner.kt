/*
 * Renders the onboarding privacy banner as a Jewel inline information banner. Its links and text
 * depend on whether the user has a business account. The enterprise check is made once and drives
 * both the link actions and the body text, so the two always describe the same kind of user. The
 * banner keeps no state of its own and hands dismissal back to the caller through onDismiss.
 */
package com.android.studio.ml.onboarding.common.ui.banner

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.enterprise.GiasConsumerBundle
import com.android.studio.ml.enterprise.GiasEnterpriseBundle.message as enterprise
import com.android.studio.ml.enterprise.StudioModelsConsumerOnboarding
import com.android.studio.ml.enterprise.StudioModelsPrivacyFaqs
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.Text

/**
 * Tells the user of [context] how their data is handled: business users under their
 * organization's terms, individuals with their data use choices. [onDismiss] hides it for good;
 * [content] is shown under the text.
 */
@Composable
fun OnboardingPrivacyBanner(
  context: PrivacyBannerContext,
  onDismiss: () -> Unit,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  val isEnterprise = GeminiUserInfo.isEnterprise(context.userInfo)
  // The test tag lets UI tests find the banner in the chat timeline.
  InlineInformationBanner(
    modifier = modifier.testTag("chat.timeline.privacyBanner"),
    linkActions = {
      if (isEnterprise) {
        // Business users get two links: a FAQ page, and a permanent dismiss that calls onDismiss.
        action(enterprise("sml.studiobot.onboarding.consent.ccpa.chat.banner.faqs")) {
          StudioModelsPrivacyFaqs.browseCcpaChatFaq()
        }
        action(
          enterprise("sml.studiobot.onboarding.consent.ccpa.chat.banner.dont.show.again"),
          onDismiss,
        )
      } else {
        // Individual users get three links, and only the last one calls onDismiss.
        action(GiasConsumerBundle.message("sml.gias.banner.data.usage.description.button")) {
          StudioModelsConsumerOnboarding.browseDescriptionPage()
        }
        action(GiasConsumerBundle.message("sml.gias.banner.privacy.policy")) {
          StudioModelsConsumerOnboarding.browsePrivacyPolicy()
        }
        action(GiasConsumerBundle.message("sml.gias.banner.data.usage.dismiss.button"), onDismiss)
      }
    },
  ) {
    Column {
      Text(
        if (isEnterprise) {
          enterprise("sml.studiobot.onboarding.consent.ccpa.chat.banner.whats.new")
        } else {
          GiasConsumerBundle.message("sml.gias.banner.data.usage.subtitle")
        }
      )
      // The caller's content goes below the explanatory text, in the same column.
      content()
    }
  }
}
