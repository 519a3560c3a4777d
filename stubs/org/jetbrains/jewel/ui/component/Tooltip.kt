// Jewel replacement: Jewel's Tooltip, on Compose foundation's TooltipArea.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Shows [tooltip] in a small box below the pointer while it rests on [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(
  tooltip: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable () -> Unit,
) {
  Tooltip(tooltip, modifier, enabled, TooltipPlacement.CursorPoint(DpOffset(0.dp, 20.dp)), content)
}

/** Shows [tooltip] in a small box at [tooltipPlacement] while the pointer rests on [content]. */
@ExperimentalFoundationApi
@Composable
fun Tooltip(
  tooltip: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  tooltipPlacement: TooltipPlacement,
  content: @Composable () -> Unit,
) {
  if (!enabled) {
    Box(modifier) { content() }
    return
  }
  val shape = RoundedCornerShape(4.dp)
  TooltipArea(
    tooltip = {
      Box(
        Modifier.background(JewelTheme.globalColors.panelBackground, shape)
          .border(1.dp, JewelTheme.globalColors.borders.normal, shape)
          .padding(horizontal = 8.dp, vertical = 4.dp),
      ) {
        // Clearing the button word keeps an Icon in the tooltip from labelling the button that the
        // tooltip hovers over; Jewel's Tooltip has no such word.
        CompositionLocalProvider(LocalButtonWord provides null) { tooltip() }
      }
    },
    modifier = modifier,
    tooltipPlacement = tooltipPlacement,
    content = content,
  )
}
