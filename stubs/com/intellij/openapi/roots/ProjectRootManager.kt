// Host stand-in: the IDE's ProjectRootManager; a project has one content root, its directory.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile

/** The roots of a project. */
class ProjectRootManager(private val project: Project) {
  /** The project's content roots: its directory. */
  val contentRoots: Array<VirtualFile>
    get() = listOfNotNull(project.guessProjectDir()).toTypedArray()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectRootManager = ProjectRootManager(project)
  }
}
