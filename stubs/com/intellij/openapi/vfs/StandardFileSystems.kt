// Host stand-in: the IDE's StandardFileSystems: protocol names and the local file system.
package com.intellij.openapi.vfs

/** The standard protocols. */
object StandardFileSystems {
  const val FILE_PROTOCOL = "file"
  const val JAR_PROTOCOL = "jar"
  const val FILE_PROTOCOL_PREFIX = "file://"

  @JvmStatic fun local(): VirtualFileSystem = LocalFileSystem.getInstance()
}
