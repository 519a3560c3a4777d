/*
 * Stacks its children top to bottom and measures them at unbounded height to learn their full
 * height. It then clips them to that height or to the collapsed limit. Whether the content exceeds
 * the limit is reported only when that answer changes, and an expand button can be laid over the
 * bottom edge.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.timeline.messages.StickToBottom
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Shows [content] in full while [expanded], else cut at [collapsedHeight]. Tells [onCanCollapse]
 * whether the content is taller than that, and draws what [stickiness] gives at the bottom edge,
 * on [backgroundColor].
 */
@Composable
fun CollapsingHeightColumn(
  expanded: Boolean,
  backgroundColor: Color,
  onCanCollapse: (Boolean) -> Unit,
  stickiness: () -> StickToBottom,
  modifier: Modifier = Modifier,
  collapsedHeight: Dp = 200.dp,
  content: @Composable () -> Unit,
) {
  // Lets measure call the newest callback without rebuilding the layout lambda.
  val currentOnCanCollapse by rememberUpdatedState(onCanCollapse)
  // A plain holder, not Compose state, so writing it during measure triggers no recomposition.
  // Null means nothing has been reported yet, so the first measure always reports.
  val reported = remember { object { var canCollapse: Boolean? = null } }
  Box(modifier) {
    Layout(content, Modifier.clipToBounds()) { measurables, constraints ->
      val unbounded = constraints.copy(maxHeight = Constraints.Infinity)
      val placeables = measurables.map { it.measure(unbounded) }
      // Children are stacked, so the full height is their sum: with a 200 px limit, children of
      // 120 and 150 px give 270, so canCollapse is true and the collapsed height is 200.
      val fullHeight = placeables.sumOf { it.height }
      val limit = collapsedHeight.roundToPx()
      val canCollapse = fullHeight > limit
      if (reported.canCollapse != canCollapse) {
        reported.canCollapse = canCollapse
        currentOnCanCollapse(canCollapse)
      }
      val height = if (expanded) fullHeight else minOf(fullHeight, limit)
      // The width is that of the widest child, or the minimum width when there are no children.
      layout(placeables.maxOfOrNull { it.width } ?: constraints.minWidth, height) {
        var y = 0
        placeables.forEach {
          it.place(0, y)
          y += it.height
        }
      }
    }
    val sticky = stickiness()
    if (sticky is StickToBottom.StickyCollapseButton) {
      OutlinedButton(
        onClick = sticky.onClick,
        modifier =
          sticky.modifier.align(sticky.alignment).padding(4.dp).background(backgroundColor),
      ) {
        Text(SmlBundle.message("sml.studiobot.codeBlock.expandable.expand"))
      }
    }
  }
}
