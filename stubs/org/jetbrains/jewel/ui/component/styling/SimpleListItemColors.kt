// Jewel replacement: Jewel's SimpleListItemColors.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

/** Background colours of a list row. */
class SimpleListItemColors(val backgroundSelected: Color, val backgroundSelectedActive: Color)
