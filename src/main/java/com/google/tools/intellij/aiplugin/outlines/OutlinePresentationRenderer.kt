/*
 * This is a block-inlay renderer that both measures and paints one outline comment using the
 * italic form of the editor font, so the width and the drawing agree.
 */
package com.google.tools.intellij.aiplugin.outlines

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle

/** Draws one outline note, in italics, as a block inlay of [editor]. */
class OutlinePresentationRenderer(private val editor: Editor, private val comment: String) :
  EditorCustomElementRenderer {
  /**
   * The font is derived on each access, so it follows font changes of the editor component.
   */
  private val font: Font
    get() = editor.contentComponent.font.deriveFont(Font.ITALIC)

  override fun calcWidthInPixels(inlay: Inlay<*>): Int =
    editor.contentComponent.getFontMetrics(font).stringWidth(comment)

  override fun paint(
    inlay: Inlay<*>,
    g: Graphics,
    targetRegion: Rectangle,
    textAttributes: TextAttributes,
  ) {
    g.font = font
    g.color = textAttributes.foregroundColor ?: Color.GRAY
    // drawString takes the baseline, so the ascent is added to put the top of the text at the top
    // of the region. Gray is used when the attributes give no foreground.
    g.drawString(comment, targetRegion.x, targetRegion.y + g.fontMetrics.ascent)
  }
}
