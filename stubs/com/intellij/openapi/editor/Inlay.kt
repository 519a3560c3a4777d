// Host stand-in: the IDE's Inlay, an element drawn between the lines of an editor.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable

/** An element at [offset] of [editor], drawn by [renderer]. */
class Inlay<R : EditorCustomElementRenderer>(
  val editor: Editor,
  val offset: Int,
  val renderer: R,
  private val onDispose: (Inlay<*>) -> Unit,
) : Disposable {
  /** Asks for the inlay to be sized and drawn again. */
  fun update() {
    editor.contentComponent.revalidate()
    editor.contentComponent.repaint()
  }

  override fun dispose() = onDispose(this)
}
