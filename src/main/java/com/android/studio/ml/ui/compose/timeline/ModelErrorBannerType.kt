/*
 * Maps a model error to a banner type, giving null for null and for anything but a server-side
 * rate limit.
 */
package com.android.studio.ml.ui.compose.timeline

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelError

internal fun ModelError?.toBannerType(): ChatBotEvent.TimelineBannerEvent.BannerType? {
  return when (this) {
    is ModelError.ServerSideRateLimit -> ChatBotEvent.TimelineBannerEvent.BannerType.RESOURCE_EXHAUSTED_ERROR_BANNER
    else -> null
  }
}
