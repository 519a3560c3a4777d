// Host stand-in: adblib's AdbDeviceSyncServices, file transfer from the stand-in device's folder.
package com.android.adblib

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** A file-transfer session with one device; device paths are absolute, such as /sdcard/a.txt. */
class AdbDeviceSyncServices internal constructor(private val device: StandInDevice) :
  AutoCloseable {
  /** The kind of the file at [remoteFilePath], or null when there is none. */
  suspend fun stat(remoteFilePath: String): FileStat? {
    val file = device.fileOf(remoteFilePath)
    return when {
      file.isDirectory() -> FileStat(isDirectory = true)
      Files.isRegularFile(file) -> FileStat(isDirectory = false)
      else -> null
    }
  }

  /** The names of the entries of the directory [remoteFilePath]. */
  suspend fun list(remoteFilePath: String): List<String> =
    device.fileOf(remoteFilePath).listDirectoryEntries().map { it.name }.sorted()

  /** Copies the device file [remoteFilePath] to [localFile]. */
  suspend fun recv(remoteFilePath: String, localFile: Path) {
    val file = device.fileOf(remoteFilePath)
    if (!Files.isRegularFile(file))
      throw IOException("remote object '$remoteFilePath' does not exist")
    localFile.parent?.let { Files.createDirectories(it) }
    Files.copy(file, localFile, StandardCopyOption.REPLACE_EXISTING)
  }

  override fun close() {}

  /** What [stat] tells of a device file. */
  data class FileStat(val isDirectory: Boolean)
}
