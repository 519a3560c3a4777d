// Host stand-in: the IDE's CopyPasteManager, on the system clipboard (kept in memory without a
// display).
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Transferable

/** The clipboard. */
class CopyPasteManager private constructor() {
  private var contents: Transferable? = null

  /** Puts [content] on the clipboard. */
  fun setContents(content: Transferable) {
    contents = content
    if (!GraphicsEnvironment.isHeadless()) {
      Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)
    }
  }

  /** What is on the clipboard, or null. */
  fun getContents(): Transferable? =
    if (GraphicsEnvironment.isHeadless()) contents
    else Toolkit.getDefaultToolkit().systemClipboard.getContents(null)

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic fun getInstance(): CopyPasteManager = instance
  }
}
