// Jewel replacement: Jewel's focus outline colours of the global palette.
package org.jetbrains.jewel.foundation

import androidx.compose.ui.graphics.Color

/** Outline colours drawn around focused or invalid components. */
class OutlineColors(val focused: Color, val warning: Color, val error: Color)
