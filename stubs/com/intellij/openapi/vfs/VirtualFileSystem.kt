// Host stand-in: the IDE's VirtualFileSystem, a protocol with files found by path.
package com.intellij.openapi.vfs

/** A file system of [VirtualFile]s. */
abstract class VirtualFileSystem {
  abstract val protocol: String

  abstract fun findFileByPath(path: String): VirtualFile?

  open fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  open fun refresh(asynchronous: Boolean) {}
}
