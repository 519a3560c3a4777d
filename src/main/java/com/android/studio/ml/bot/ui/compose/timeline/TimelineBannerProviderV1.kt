package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** A banner shown above the query box of the first chat UI; registered in plugin.xml. */
interface TimelineBannerProviderV1 {
  /** True while the banner is to be shown in [project]. */
  @Composable fun shouldShow(project: Project): Boolean

  /** Shows the banner. */
  @Composable fun Render(project: Project)

  /** How the banner's showing and dismissal are reported, or null if they are not. */
  fun getAnalyticsStrategy(): BannerAnalyticsStrategy? = null

  companion object {
    val EP_NAME: ExtensionPointName<TimelineBannerProviderV1> =
      ExtensionPointName.create("com.android.studio.ml.timelineBannerProviderV1")

    /** The registered banners, in order. */
    val providers: List<TimelineBannerProviderV1>
      get() = EP_NAME.extensionList
  }
}
