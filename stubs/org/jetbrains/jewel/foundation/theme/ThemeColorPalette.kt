// Jewel replacement: Jewel's ThemeColorPalette, the theme's numbered palette colours.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.ui.graphics.Color

/** The theme's grey ramp; index 1 is the darkest. */
class ThemeColorPalette(private val gray: List<Color>) {
  /** The grey at [index] (1-based), or null when the palette has none. */
  fun grayOrNull(index: Int): Color? = gray.getOrNull(index - 1)
}
