// Host stand-in: the IDE's MarkupModel, an editor's highlighters, as its text area's highlights.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.colors.TextAttributesKey
import java.awt.Color
import javax.swing.text.DefaultHighlighter
import javax.swing.text.JTextComponent

/** The highlighters drawn over [text]. */
class MarkupModel(private val text: JTextComponent) {
  /** Highlights [startOffset] to [endOffset] in the style [key]. */
  fun addRangeHighlighter(
    key: TextAttributesKey,
    startOffset: Int,
    endOffset: Int,
    layer: Int,
    targetArea: HighlighterTargetArea,
  ): RangeHighlighter {
    val tag = text.highlighter.addHighlight(startOffset, endOffset, painter)
    return RangeHighlighter(key, startOffset, endOffset, layer, tag)
  }

  /** Removes [highlighter]. */
  fun removeHighlighter(highlighter: RangeHighlighter) =
    text.highlighter.removeHighlight(highlighter.tag)

  private companion object {
    val painter = DefaultHighlighter.DefaultHighlightPainter(Color(0x40, 0x80, 0xff, 0x40))
  }
}
