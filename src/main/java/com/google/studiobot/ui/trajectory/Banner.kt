/*
 * Renders one BannerUiState as a Jewel inline banner whose flavor follows its type. Every action
 * link and the optional close button become TrajectoryEvent.Banner events that carry the banner's
 * id. The code only reports clicks through onEvent and never hides the banner itself, so dismissal
 * depends on whoever handles the event.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.google.studiobot.ui.BannerEvent
import com.google.studiobot.ui.BannerType
import com.google.studiobot.ui.BannerUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.InlineErrorBanner
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.InlineWarningBanner
import org.jetbrains.jewel.ui.component.banner.BannerIconActionScope
import org.jetbrains.jewel.ui.component.banner.BannerLinkActionScope

/** A timeline banner: its message, its action links and, when dismissible, a close button. */
@Composable
internal fun Banner(
  banner: BannerUiState,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Each action becomes one link under its own label, and the click reports both the banner id and
  // the action id so the handler can tell which action of which banner fired.
  val links: BannerLinkActionScope.() -> Unit = {
    banner.actions.forEach { action ->
      action(action.label) {
        onEvent(TrajectoryEvent.Banner(BannerEvent.Action(banner.id, action.id)))
      }
    }
  }
  // This is null, not an empty lambda, when the banner isn't dismissible, so no close button is
  // built.
  val icons: (BannerIconActionScope.() -> Unit)? =
    if (banner.isDismissible) {
      {
        val label = V2Bundle.message("sml.studiobot.v2.trajectory.banner.dismiss")
        iconAction(SmlIconsCompose.Dismiss, contentDescription = label) {
          onEvent(TrajectoryEvent.Banner(BannerEvent.Dismiss(banner.id)))
        }
      }
    } else {
      null
    }
  // The message is markdown, so code copy buttons inside it report through the same onEvent.
  val content: @Composable () -> Unit = { MarkdownText(banner.message, onEvent) }
  // The tag includes the banner id, e.g. id "quota" gives "trajectory.banner.quota", so tests can
  // pick one banner among several.
  val tagged = modifier.testTag("trajectory.banner.${banner.id}")
  // Only the banner flavor differs by type; all three branches share the same links, icons and
  // content.
  when (banner.type) {
    BannerType.Information ->
      InlineInformationBanner(tagged, linkActions = links, iconActions = icons) { content() }
    BannerType.Warning ->
      InlineWarningBanner(tagged, linkActions = links, iconActions = icons) { content() }
    BannerType.Error ->
      InlineErrorBanner(tagged, linkActions = links, iconActions = icons) { content() }
  }
}
