// Host stand-in: the IDE's PathManager, the folders of the running IDE (under ~/.ide-host).
package com.intellij.openapi.application

import java.nio.file.Path

/** Where the IDE keeps its files; -Didea.system.path and -Didea.log.path move the folders. */
object PathManager {
  private val home: Path = Path.of(System.getProperty("user.home"), ".ide-host")

  /** The folder of the IDE's caches and per-project data. */
  @JvmStatic fun getSystemDir(): Path =
    System.getProperty("idea.system.path")?.let { Path.of(it) } ?: home.resolve("system")

  /** The folder of the IDE's settings; -Didea.config.path moves it. */
  @JvmStatic fun getConfigDir(): Path =
    System.getProperty("idea.config.path")?.let { Path.of(it) } ?: home.resolve("config")

  /** The folder of the IDE's log files. */
  @JvmStatic fun getLogDir(): Path =
    System.getProperty("idea.log.path")?.let { Path.of(it) } ?: home.resolve("log")
}
