// Host stand-in: the IDE's InlayModel, the inlays of an editor.
package com.intellij.openapi.editor

import java.util.concurrent.CopyOnWriteArrayList

/** The inlays of [editor]. */
class InlayModel(private val editor: Editor) {
  private val inlays = CopyOnWriteArrayList<Inlay<*>>()

  /** The block inlays, in the order they were added. */
  val blockElements: List<Inlay<*>>
    get() = inlays.toList()

  /**
   * Adds a block inlay drawn by [renderer] below (or above, if [showAbove]) the line of [offset].
   */
  fun <T : EditorCustomElementRenderer> addBlockElement(
    offset: Int,
    relatesToPrecedingText: Boolean,
    showAbove: Boolean,
    priority: Int,
    renderer: T,
  ): Inlay<T>? = Inlay(editor, offset, renderer) { inlays.remove(it) }.also { inlays += it }
}
