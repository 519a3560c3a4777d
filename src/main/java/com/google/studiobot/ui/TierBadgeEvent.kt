package com.google.studiobot.ui

/** What the user did on the tier badge. */
sealed interface TierBadgeEvent {
  /** Clicked the upgrade link to [url]. */
  data class UpgradeClick(val url: String) : TierBadgeEvent

  /** Clicked an informational link to [url]. */
  data class OpenUrl(val url: String) : TierBadgeEvent
}
