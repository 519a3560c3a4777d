// Host stand-in: the IDE's ProjectManager, the list of open projects.
package com.intellij.openapi.project

import java.util.concurrent.CopyOnWriteArrayList

/** The projects open in this host. */
class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project>
    get() = projects.filter { it.isOpen }.toTypedArray()

  /** Opens the directory [dir] as a project. */
  fun open(dir: java.nio.file.Path): Project = Project(dir.toAbsolutePath().normalize()).also { projects += it }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic fun getInstance(): ProjectManager = instance
  }
}
