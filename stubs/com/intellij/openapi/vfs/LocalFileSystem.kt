// Host stand-in: the IDE's LocalFileSystem, the disk through java.nio.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Files on disk. */
class LocalFileSystem private constructor() : VirtualFileSystem() {
  override val protocol: String = StandardFileSystems.FILE_PROTOCOL

  override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  fun findFileByIoFile(file: File): VirtualFile? = findFileByNioFile(file.toPath())

  /**
   * Both refreshAndFind methods only look on disk like the plain finds, while the IDE's versions
   * refresh its cached file view first.
   */
  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByIoFile(file)

  fun refreshAndFindFileByNioFile(path: Path): VirtualFile? = findFileByNioFile(path)

  fun findFileByNioFile(path: Path): VirtualFile? {
    val p = path.toAbsolutePath().normalize()
    // Each call makes a new LocalVirtualFile, where the IDE hands back one cached object per path.
    return if (Files.exists(p)) LocalVirtualFile(p) else null
  }

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic fun getInstance(): LocalFileSystem = instance
  }
}

/** A [VirtualFile] that is a path on disk. */
class LocalVirtualFile(private val nio: Path) : VirtualFile() {
  override val name: String
    get() = nio.fileName?.toString() ?: nio.toString()

  override val path: String
    get() = nio.toString().replace(File.separatorChar, '/')

  override val fileSystem: VirtualFileSystem
    get() = LocalFileSystem.getInstance()

  override val isDirectory: Boolean
    get() = Files.isDirectory(nio)

  override val isValid: Boolean
    get() = Files.exists(nio)

  override val parent: VirtualFile?
    get() = nio.parent?.let { LocalVirtualFile(it) }

  override val children: Array<VirtualFile>
    get() =
      if (!isDirectory) emptyArray()
      else Files.list(nio).use { s -> s.sorted().map { LocalVirtualFile(it) as VirtualFile }.toList().toTypedArray() }

  override val length: Long
    get() = if (Files.isRegularFile(nio)) Files.size(nio) else 0

  override val timeStamp: Long
    get() = if (isValid) Files.getLastModifiedTime(nio).toMillis() else 0

  override val isWritable: Boolean
    get() = Files.isWritable(nio)

  override val isInLocalFileSystem: Boolean
    get() = true

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)

  override fun setBinaryContent(content: ByteArray) {
    Files.write(nio, content)
  }

  override fun getOutputStream(requestor: Any?): java.io.OutputStream = Files.newOutputStream(nio)

  override fun delete(requestor: Any?) {
    if (isDirectory) nio.toFile().deleteRecursively() else Files.deleteIfExists(nio)
  }

  override fun createChildData(requestor: Any?, name: String): VirtualFile =
    LocalVirtualFile(Files.createFile(nio.resolve(name)))

  override fun createChildDirectory(requestor: Any?, name: String): VirtualFile =
    LocalVirtualFile(Files.createDirectories(nio.resolve(name)))

  override fun toNioPath(): Path = nio
}
