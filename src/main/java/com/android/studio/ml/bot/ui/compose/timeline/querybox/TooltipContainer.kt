/*
 * Draws a tooltip frame: a 4 dp rounded shape is bordered and filled with Jewel theme colors, and
 * the caller's content is placed inside a Box.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The frame of a tooltip: the panel background in a thin rounded border around [content]. */
@Composable
fun TooltipContainer(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // One shape object is shared, so the border and the background round the same corners.
  val shape = RoundedCornerShape(4.dp)
  Box(
    modifier
      .border(1.dp, JewelTheme.globalColors.borders.normal, shape)
      .background(JewelTheme.globalColors.panelBackground, shape)
  ) {
    content()
  }
}
