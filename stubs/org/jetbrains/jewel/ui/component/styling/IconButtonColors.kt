// Jewel replacement: Jewel's IconButtonColors.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

/** Background and border colours of an icon button by state. */
class IconButtonColors(
  val background: Color,
  val backgroundHovered: Color,
  val backgroundPressed: Color,
  val border: Color,
)
