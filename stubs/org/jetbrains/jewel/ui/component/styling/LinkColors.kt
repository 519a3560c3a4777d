// Jewel replacement: Jewel's LinkColors.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

/** Text colours of a link by state. */
class LinkColors(
  val content: Color,
  val contentDisabled: Color,
  val contentFocused: Color,
  val contentPressed: Color,
  val contentHovered: Color,
  val contentVisited: Color,
)
