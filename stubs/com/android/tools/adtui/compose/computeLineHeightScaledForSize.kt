// Host stand-in: the IDE's computeLineHeightScaledForSize, a line height kept in proportion.
package com.android.tools.adtui.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified

/** The line height of [style] scaled from its font size to [fontSize]; unspecified stays so. */
fun computeLineHeightScaledForSize(style: TextStyle, fontSize: TextUnit): TextUnit =
  if (style.lineHeight.isSpecified && style.fontSize.isSpecified && fontSize.isSpecified) {
    style.lineHeight * (fontSize.value / style.fontSize.value)
  } else {
    style.lineHeight
  }
