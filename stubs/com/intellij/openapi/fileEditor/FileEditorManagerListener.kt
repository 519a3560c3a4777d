// Host stand-in: the IDE's FileEditorManagerListener, told when the selected editor changes.
package com.intellij.openapi.fileEditor

import com.intellij.util.messages.Topic

/** Hears of changes of a project's selected file. */
interface FileEditorManagerListener {
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    /** Published to on a project's message bus. */
    @JvmField
    val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> =
      Topic("file editor manager", FileEditorManagerListener::class.java)
  }
}
