package com.android.studio.ml

/** A change of the user's tier, from [previousTier] to [currentTier], seen after [upgradeFlow]. */
data class UserTierUpgradeEvent(
  val previousTier: String,
  val currentTier: String,
  val upgradeFlow: UpgradeFlow,
) {
  /** Where the user started the upgrade. */
  enum class UpgradeFlow {
    UNKNOWN_UPGRADE_FLOW,
    TIER_BADGE,
  }
}
