package com.android.studio.ml.enterprise

import com.intellij.ide.BrowserUtil

/** The privacy questions and answers for business users. */
internal object StudioModelsPrivacyFaqs {
  fun browseCcpaChatFaq() =
    BrowserUtil.browse(
      GiasEnterpriseBundle.message("sml.studiobot.onboarding.consent.ccpa.faq.url")
    )
}
