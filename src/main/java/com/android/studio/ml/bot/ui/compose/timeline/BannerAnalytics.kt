package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.Model

/** What is reported when a banner of type [bannerType] is shown or dismissed. */
data class BannerAnalytics(
  val bannerType: ChatBotEvent.TimelineBannerEvent.BannerType,
  val metadata: SmlMetadata?,
)

/** Gives the analytics of a banner while it is shown. */
interface BannerAnalyticsStrategy {
  /** The analytics now, or null when nothing is to be reported. */
  @Composable fun getAnalytics(): BannerAnalytics?
}

/** The analytics of a [bannerType] banner shown in [sessionInfo]'s session, with [model]. */
class BaseBannerAnalytics(
  private val bannerType: ChatBotEvent.TimelineBannerEvent.BannerType,
  private val sessionInfo: ActiveSessionInfo,
  private val model: Model?,
) {
  fun getAnalytics(): BannerAnalytics =
    BannerAnalytics(
      bannerType,
      SmlMetadata(
        modelId = model?.config()?.displayName,
        serviceName = model?.config()?.providerClass,
        trajectoryId = sessionInfo.sessionId,
      ),
    )
}
