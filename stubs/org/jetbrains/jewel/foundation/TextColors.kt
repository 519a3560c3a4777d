// Jewel replacement: Jewel's text colours of the global palette.
package org.jetbrains.jewel.foundation

import androidx.compose.ui.graphics.Color

/** Text colours by role. */
class TextColors(
  val normal: Color,
  val selected: Color,
  val disabled: Color,
  val info: Color,
  val error: Color,
  val warning: Color,
)
