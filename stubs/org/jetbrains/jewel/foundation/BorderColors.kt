// Jewel replacement: Jewel's border colours of the global palette.
package org.jetbrains.jewel.foundation

import androidx.compose.ui.graphics.Color

/** Border colours by state. */
class BorderColors(val normal: Color, val focused: Color, val disabled: Color)
