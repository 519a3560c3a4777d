// Jewel replacement: Jewel's ButtonMetrics.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

/** Sizes of a text button. */
class ButtonMetrics(
  val cornerSize: CornerSize,
  val padding: PaddingValues,
  val minSize: DpSize,
  val borderWidth: Dp,
)
