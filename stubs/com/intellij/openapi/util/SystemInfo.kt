// Host stand-in: the IDE's SystemInfo, the operating system this runs on.
package com.intellij.openapi.util

/** The operating system, from the os.name property. */
object SystemInfo {
  @JvmField val isWindows: Boolean = SystemInfoRt.isWindows
  @JvmField val isMac: Boolean = SystemInfoRt.isMac
  @JvmField val isLinux: Boolean = SystemInfoRt.isLinux
}
