package com.google.studiobot.ui

/**
 * The user's tier shown under the query box: its [tierName] (none hides the badge), the
 * [upgradeUrl] when an upgrade is offered, and the quota left of each model.
 */
data class TierBadgeUiState(
  val tierName: String? = null,
  val upgradeUrl: String? = null,
  val quotaBuckets: List<QuotaBucket> = emptyList(),
) {
  /** The quota of the model [modelId]: the [remainingFraction] left, reset at [resetTimeText]. */
  data class QuotaBucket(
    val modelId: String,
    val remainingFraction: Float? = null,
    val resetTimeText: String? = null,
  )
}
