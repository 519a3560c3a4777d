// Jewel replacement: Jewel's global metrics of the theme.
package org.jetbrains.jewel.foundation

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The theme's shared sizes. */
class GlobalMetrics(val outlineWidth: Dp = 2.dp, val rowHeight: Dp = 24.dp)
