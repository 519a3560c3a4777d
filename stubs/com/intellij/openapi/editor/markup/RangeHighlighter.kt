// Host stand-in: the IDE's RangeHighlighter, a highlighted range of an editor's text.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.colors.TextAttributesKey

/** The text from [startOffset] to [endOffset] drawn in the style [textAttributesKey]. */
class RangeHighlighter(
  val textAttributesKey: TextAttributesKey,
  val startOffset: Int,
  val endOffset: Int,
  val layer: Int,
  /** The Swing highlight drawing it. */
  internal val tag: Any?,
)
