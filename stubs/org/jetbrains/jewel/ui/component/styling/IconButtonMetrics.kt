// Jewel replacement: Jewel's IconButtonMetrics.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

/** Sizes of an icon button. */
class IconButtonMetrics(
  val cornerSize: CornerSize,
  val borderWidth: Dp,
  val padding: PaddingValues,
  val minSize: DpSize,
)
