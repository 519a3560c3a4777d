// Jewel replacement: Jewel's InlinesStyling, the span styles of inline markdown.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle

/** Styles of inline markdown on top of [textStyle]. */
class InlinesStyling(
  val textStyle: TextStyle,
  val inlineCode: SpanStyle,
  val link: SpanStyle,
  val emphasis: SpanStyle,
  val strongEmphasis: SpanStyle,
)
