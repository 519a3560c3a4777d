package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.staticCompositionLocalOf
import com.intellij.openapi.project.Project

/** Gives the UI the project it works in. */
interface ProjectProvider {
  /** The project. */
  val project: Project

  companion object {
    /** A provider of [project]. */
    fun wrap(project: Project): ProjectProvider =
      object : ProjectProvider {
        override val project = project
      }
  }
}

/** The project of the Compose tree, or null where none is provided. */
val LocalProject = staticCompositionLocalOf<Project?> { null }
