package com.android.studio.ml.device

import com.android.adblib.AdbDeviceSyncServices
import com.android.adblib.AdbSession
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Copies files from a device, the way `adb pull` does. */
object AdbPullUtil {
  /**
   * Copies the device file or folder [remotePath] to [localPath]; into it when [localPath] is an
   * existing folder. Returns the local files written.
   */
  suspend fun pull(
    adbSession: AdbSession,
    deviceSyncServices: AdbDeviceSyncServices,
    remotePath: String,
    localPath: Path,
  ): List<Path> {
    val target =
      if (Files.isDirectory(localPath))
        localPath.resolve(remotePath.trimEnd('/').substringAfterLast('/'))
      else localPath
    return copy(deviceSyncServices, remotePath, target)
  }

  private suspend fun copy(
    sync: AdbDeviceSyncServices,
    remotePath: String,
    target: Path,
  ): List<Path> {
    val stat = sync.stat(remotePath) ?: throw IOException("'$remotePath' does not exist")
    if (!stat.isDirectory) {
      sync.recv(remotePath, target)
      return listOf(target)
    }
    Files.createDirectories(target)
    return sync.list(remotePath).flatMap {
      copy(sync, "${remotePath.trimEnd('/')}/$it", target.resolve(it))
    }
  }
}
