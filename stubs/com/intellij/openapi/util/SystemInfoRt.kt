// Host stand-in: the IDE's SystemInfoRt, the operating system this runs on.
package com.intellij.openapi.util

/** The operating system, from the os.name property. */
object SystemInfoRt {
  private val osName: String = System.getProperty("os.name").lowercase()

  @JvmField val isWindows: Boolean = osName.startsWith("windows")
  @JvmField val isMac: Boolean = osName.startsWith("mac")
  @JvmField val isLinux: Boolean = osName.startsWith("linux")
}
