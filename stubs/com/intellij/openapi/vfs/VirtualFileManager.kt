// Host stand-in: the IDE's VirtualFileManager, files found by URL.
package com.intellij.openapi.vfs

/** Finds files by URL ("file://..." only here). */
class VirtualFileManager private constructor() {
  fun findFileByUrl(url: String): VirtualFile? = fileSystemFor(url)?.findFileByPath(url.substringAfter("://"))

  fun refreshAndFindFileByUrl(url: String): VirtualFile? = findFileByUrl(url)

  fun findFileByNioPath(path: java.nio.file.Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  /**
   * Only "file" gives a file system here; the IDE also knows others, such as jar.
   */
  fun getFileSystem(protocol: String?): VirtualFileSystem? =
    if (protocol == StandardFileSystems.FILE_PROTOCOL) LocalFileSystem.getInstance() else null

  private fun fileSystemFor(url: String) = getFileSystem(url.substringBefore("://", ""))

  fun syncRefresh(): Long = 0

  fun asyncRefresh() {}

  companion object {
    private val instance = VirtualFileManager()

    @JvmStatic fun getInstance(): VirtualFileManager = instance
  }
}
