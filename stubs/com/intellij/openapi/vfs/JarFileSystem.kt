// Host stand-in: the IDE's JarFileSystem; the stand-in opens no archives, so it finds no entries.
package com.intellij.openapi.vfs

/** Entries of archives, addressed as "archive.jar!/entry". */
class JarFileSystem private constructor() : VirtualFileSystem() {
  override val protocol: String = StandardFileSystems.JAR_PROTOCOL

  override fun findFileByPath(path: String): VirtualFile? = null

  /** The archive on disk that holds [entry]. */
  fun getVirtualFileForJar(entry: VirtualFile?): VirtualFile? =
    entry?.path?.substringBefore("!/")?.let { LocalFileSystem.getInstance().findFileByPath(it) }

  companion object {
    private val instance = JarFileSystem()

    @JvmStatic fun getInstance(): JarFileSystem = instance
  }
}
