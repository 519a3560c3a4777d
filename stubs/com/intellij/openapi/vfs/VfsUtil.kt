// Host stand-in: the IDE's VfsUtil helpers on the local file system.
package com.intellij.openapi.vfs

import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path

/** File helpers for [VirtualFile]s. */
class VfsUtil : VfsUtilCore() {
  companion object {
    /**
     * refreshIfNeeded is ignored here and in findFile below; the file is just looked up on disk.
     */
    @JvmStatic fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? =
      LocalFileSystem.getInstance().findFileByIoFile(file)

    @JvmStatic fun findFile(path: Path, refreshIfNeeded: Boolean): VirtualFile? =
      LocalFileSystem.getInstance().findFileByNioFile(path)

    @JvmStatic fun findFileByURL(url: URL): VirtualFile? =
      if (url.protocol == "file") LocalFileSystem.getInstance().findFileByNioFile(Path.of(url.toURI()))
      else VirtualFileManager.getInstance().findFileByUrl(url.toString())

    @JvmStatic fun createDirectoryIfMissing(path: String): VirtualFile? =
      LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(Path.of(path)))

    @JvmStatic fun createDirectoryIfMissing(parent: VirtualFile, relativePath: String): VirtualFile? =
      createDirectoryIfMissing(Path.of(parent.path, relativePath).toString())

    @JvmStatic fun getChildren(dir: VirtualFile): List<VirtualFile> = dir.children.toList()

    /** The children of [dir] that [filter] accepts. */
    @JvmStatic fun getChildren(dir: VirtualFile, filter: (VirtualFile) -> Boolean): List<VirtualFile> =
      dir.children.filter(filter)

    /** [root] and every file below it, depth first. */
    @JvmStatic fun collectChildrenRecursively(root: VirtualFile): List<VirtualFile> =
      listOf(root) + root.children.flatMap { collectChildrenRecursively(it) }

    /**
     * This does nothing here, while the IDE's version marks the files dirty and refreshes them.
     */
    @JvmStatic fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile) {}

    @JvmStatic fun loadText(file: VirtualFile): String = VfsUtilCore.loadText(file)

    @JvmStatic fun saveText(file: VirtualFile, text: String) = file.setBinaryContent(text.toByteArray(file.charset))
  }
}
