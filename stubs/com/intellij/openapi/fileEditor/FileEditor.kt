// Host stand-in: the IDE's FileEditor, an editor of one file in an editor tab.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile

/** An editor showing a file. */
interface FileEditor {
  /** The file the editor shows. */
  fun getFile(): VirtualFile?
}
