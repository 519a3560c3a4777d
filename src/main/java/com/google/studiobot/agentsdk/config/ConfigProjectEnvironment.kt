package com.google.studiobot.agentsdk.config

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/**
 * The directories [ConfigLocator] searches: the user's [homeDir], the [projectBaseDir], and the
 * directory at which the walk up from the editor file stops ([hierarchyStopBoundary]).
 */
data class ConfigProjectEnvironment(
  val homeDir: VirtualFile?,
  val projectBaseDir: VirtualFile?,
  val hierarchyStopBoundary: VirtualFile?,
) {
  companion object {
    /** The environment of [project]; the editor hierarchy stops at the project's base directory. */
    fun compute(project: Project): ConfigProjectEnvironment {
      val projectDir = project.guessProjectDir()
      val homeDir = LocalFileSystem.getInstance().findFileByPath(System.getProperty("user.home"))
      return ConfigProjectEnvironment(homeDir, projectDir, projectDir)
    }
  }
}
