// Host stand-in: the IDE's ReadonlyStatusHandler, which makes read-only files writable.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import java.io.File

/** Makes read-only files writable before they are changed. */
class ReadonlyStatusHandler {
  /** The outcome: the files that stayed read-only. */
  class OperationStatus(val readonlyFiles: List<VirtualFile>) {
    /** Whether some files stayed read-only. */
    fun hasReadonlyFiles(): Boolean = readonlyFiles.isNotEmpty()
  }

  /** Makes [files] writable where it can. */
  fun ensureFilesWritable(files: Collection<VirtualFile>): OperationStatus =
    OperationStatus(files.filter { !it.isWritable && !File(it.path).setWritable(true) })

  companion object {
    @JvmStatic fun getInstance(project: Project): ReadonlyStatusHandler =
      project.getService(ReadonlyStatusHandler::class.java)
  }
}
