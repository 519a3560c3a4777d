// Jewel replacement: Jewel's ButtonColors.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

/** Colours of a text button by state. */
class ButtonColors(
  val background: Color,
  val backgroundHovered: Color,
  val backgroundPressed: Color,
  val backgroundDisabled: Color,
  val content: Color,
  val contentDisabled: Color,
  val border: Color,
)
