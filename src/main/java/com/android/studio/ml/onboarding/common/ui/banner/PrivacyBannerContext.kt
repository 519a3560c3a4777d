package com.android.studio.ml.onboarding.common.ui.banner

import com.android.studio.ml.GeminiUserInfo
import com.intellij.openapi.project.Project

/** Where the privacy banner is shown, and for whom. */
sealed interface PrivacyBannerContext {
  val userInfo: GeminiUserInfo

  /** Above the chat timeline of [project]. */
  data class Timeline(val project: Project, override val userInfo: GeminiUserInfo) :
    PrivacyBannerContext
}
