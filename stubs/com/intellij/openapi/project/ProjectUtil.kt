// Host stand-in: the IDE's ProjectUtil helpers.
package com.intellij.openapi.project

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** Project helpers. */
object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = project.guessProjectDir()

  /** The modules of [project]. */
  @JvmStatic
  fun getModules(project: Project): List<com.intellij.openapi.module.Module> =
    com.intellij.openapi.module.ModuleManager.getInstance(project).modules.toList()

  /** The IDE's own data folder for [project]. */
  @JvmStatic fun getProjectDataPath(project: Project): Path =
    PathManager.getSystemDir().resolve("projects").resolve(project.locationHash)

  /** The entry [name] (a relative path) of the IDE's data folder for [project]. */
  @JvmStatic fun getProjectDataPath(project: Project, name: String): Path =
    getProjectDataPath(project).resolve(name)
}
