// Jewel replacement: Jewel's JewelTheme.typography accessor.
package org.jetbrains.jewel.ui

import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The theme's text styles. */
val JewelTheme.Companion.typography: Typography
  get() = Typography
