// Jewel replacement: Jewel's LocalContentColor composition local.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** The colour for text and icons below this point; unspecified means the theme's text colour. */
val LocalContentColor: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Unspecified }
