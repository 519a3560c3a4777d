// Host stand-in: the IDE's FilePath, a path under version control that may not exist.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Path

/** A file path, whether or not the file exists. */
class FilePath(val ioFile: File) {
  constructor(path: Path) : this(path.toFile())

  val path: String
    get() = ioFile.path

  val name: String
    get() = ioFile.name

  /** The file, when it exists. */
  val virtualFile: VirtualFile?
    get() = LocalFileSystem.getInstance().findFileByIoFile(ioFile)

  override fun toString(): String = path
}
