// Host stand-in: the IDE's AiExcludeService, which files the assistant must not see.
package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** Tells which files are kept from the assistant. */
interface AiExcludeService {
  fun isFileExcluded(file: VirtualFile): Boolean

  fun isFileExcluded(path: Path): Boolean
}
