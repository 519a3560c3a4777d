// Host stand-in: the IDE's record of a file an agent changed.
package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** The change an agent's session [sessionId] made to the file at [path]. */
class FileChange(
  val sessionId: String,
  val path: Path,
  val virtualFile: VirtualFile?,
  val diffInfo: DiffInfo?,
  val isNewFile: Boolean = false,
  val isDeleted: Boolean = false,
) {
  /** The change [session] made to [path] ([fileInfo]); every recorded change is an agent's. */
  @Suppress("UNUSED_PARAMETER")
  constructor(
    session: String,
    path: Path,
    fileInfo: VirtualFile?,
    diffInfo: DiffInfo?,
    createdByAgent: Boolean,
  ) : this(session, path, fileInfo, diffInfo)
}
