// Jewel replacement: Jewel's LinkMetrics.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.unit.Dp

/** Sizes of a link. */
class LinkMetrics(val textIconGap: Dp)
