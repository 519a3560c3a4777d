// Jewel replacement: Jewel's TextAreaStyle.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color

/** Look of a text area. */
class TextAreaStyle(
  val background: Color,
  val content: Color,
  val placeholder: Color,
  val contentPadding: PaddingValues,
)
