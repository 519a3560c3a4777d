/*
 * Shows the user's tier name with a tooltip listing one quota line per model bucket. When the
 * state carries an upgrade URL, an upgrade link follows that sends UpgradeClick with that URL.
 * Nothing is drawn while the tier name is null.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.google.studiobot.ui.TierBadgeEvent
import com.google.studiobot.ui.TierBadgeUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/**
 * The tier badge: the tier's name, whose tooltip lists the quota left; an upgrade link follows
 * when an upgrade is offered. Nothing shows without a tier.
 */
@Composable
internal fun TierBadgeTooltip(state: TierBadgeUiState, onEvent: (TrajectoryEvent) -> Unit) {
  // The early return comes before any layout, so a missing tier hides the quota and the upgrade
  // link too, even when they are set.
  val tierName = state.tierName ?: return
  Column(Modifier.testTag("trajectory.tierBadge")) {
    // The tooltip is disabled when there are no buckets, so hovering then shows nothing rather
    // than an empty box.
    Tooltip(
      tooltip = {
        Column {
          // The fraction is multiplied by 100 and truncated by toInt: 0.456 becomes "45%". A null
          // fraction shows "?", and a null reset time is passed as an empty string.
          state.quotaBuckets.forEach { bucket ->
            val remaining = bucket.remainingFraction?.let { "${(it * 100).toInt()}%" } ?: "?"
            Text(
              V2Bundle.message(
                "sml.studiobot.v2.trajectory.tierBadge.quota",
                bucket.modelId,
                remaining,
                bucket.resetTimeText.orEmpty(),
              )
            )
          }
        }
      },
      enabled = state.quotaBuckets.isNotEmpty(),
    ) {
      Text(tierName, color = JewelTheme.globalColors.text.info)
    }
    // The URL captured here is the one carried by the event.
    state.upgradeUrl?.let { url ->
      Link(
        V2Bundle.message("sml.studiobot.v2.trajectory.tierBadge.upgrade"),
        onClick = { onEvent(TrajectoryEvent.TierBadge(TierBadgeEvent.UpgradeClick(url))) },
      )
    }
  }
}
