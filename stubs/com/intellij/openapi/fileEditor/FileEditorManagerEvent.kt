// Host stand-in: the IDE's FileEditorManagerEvent, a change of the selected file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile

/** The selection of [manager] moved from [oldFile] to [newFile]. */
class FileEditorManagerEvent(
  val manager: FileEditorManager,
  val oldFile: VirtualFile?,
  val newFile: VirtualFile?,
)
