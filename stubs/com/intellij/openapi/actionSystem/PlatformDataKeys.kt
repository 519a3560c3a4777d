// Host stand-in: the IDE's PlatformDataKeys, data keys of the platform's UI.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.wm.ToolWindow

/** Data keys of the platform's UI. */
open class PlatformDataKeys : CommonDataKeys() {
  companion object {
    @JvmField val FILE_EDITOR: DataKey<FileEditor> = DataKey.create("fileEditor")
    @JvmField val TOOL_WINDOW: DataKey<ToolWindow> = DataKey.create("TOOL_WINDOW")
  }
}
