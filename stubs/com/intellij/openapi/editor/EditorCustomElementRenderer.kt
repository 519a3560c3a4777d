// Host stand-in: the IDE's EditorCustomElementRenderer, which draws an inlay.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Rectangle

/** Sizes and draws an inlay. */
interface EditorCustomElementRenderer {
  fun calcWidthInPixels(inlay: Inlay<*>): Int

  fun calcHeightInPixels(inlay: Inlay<*>): Int = 16

  fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes)
}
