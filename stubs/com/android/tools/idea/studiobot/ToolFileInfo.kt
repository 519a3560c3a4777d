// Host stand-in: the IDE's assistant ToolFileInfo, how a tool call shows a file.
package com.android.tools.idea.studiobot

import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.intellij.openapi.vfs.VirtualFile

/** How a tool call shows [virtualFile]: with [icon] (null: none) under [displayName]. */
data class ToolFileInfo(
  val virtualFile: VirtualFile,
  val icon: KnownIcon?,
  val displayName: String,
) {
  /** The file's name. */
  val fileName: String
    get() = virtualFile.name
}
