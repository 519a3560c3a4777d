// Host stand-in: the IDE's rememberColor, a theme colour looked up by key (the stand-in has no
// palette, so the fallbacks are used).
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The colour for [themeKey]: the dark or light palette colour, else its fallback. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun rememberColor(
  themeKey: String,
  lightKey: String?,
  lightFallback: Color,
  darkKey: String?,
  darkFallback: Color,
): Color = if (JewelTheme.isDark) darkFallback else lightFallback
