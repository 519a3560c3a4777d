// Jewel replacement: Jewel's SimpleListItemMetrics.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.shape.CornerSize

/** Sizes of a list row. */
class SimpleListItemMetrics(val selectionBackgroundCornerSize: CornerSize)
