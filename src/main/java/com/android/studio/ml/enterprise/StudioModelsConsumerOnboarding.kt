package com.android.studio.ml.enterprise

import com.intellij.ide.BrowserUtil

/** The pages that tell individual users how their data is used. */
internal object StudioModelsConsumerOnboarding {
  fun browseDescriptionPage() =
    BrowserUtil.browse(GiasConsumerBundle.message("sml.gias.data.usage.description.url"))

  fun browseDisableModelTrainingPage() =
    BrowserUtil.browse(GiasConsumerBundle.message("sml.gias.data.usage.disable.url"))

  fun browsePrivacyPolicy() =
    BrowserUtil.browse(GiasConsumerBundle.message("sml.gias.privacy.policy.url"))
}
