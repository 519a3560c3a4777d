// Jewel replacement: Jewel's focusOutline modifier, a border in the focus colour when shown.
package org.jetbrains.jewel.ui

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Draws the focus outline in [outlineShape] while [showOutline] is true. */
@Composable
fun Modifier.focusOutline(showOutline: Boolean, outlineShape: Shape): Modifier =
  if (showOutline) {
    border(JewelTheme.globalMetrics.outlineWidth, JewelTheme.globalColors.outlines.focused, outlineShape)
  } else {
    this
  }
