package com.android.studio.ml.bot.configuration

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** Assistant settings of one project, kept with the project. */
@Service(Service.Level.PROJECT)
class StudioBotProjectSettings(private val project: Project) {

  /** The project's answer to context sharing under [ContextSharingMode.AskPerProject]. */
  var projectContextSharing: ProjectContextSharing
    get() =
      PropertiesComponent.getInstance(project)
        .getValue(KEY)
        ?.let { ProjectContextSharing.valueOf(it) } ?: ProjectContextSharing.NotAsked
    set(value) = PropertiesComponent.getInstance(project).setValue(KEY, value.name)

  enum class ProjectContextSharing {
    NotAsked,
    OptedIn,
  }

  private companion object {
    const val KEY = "studiobot.project.context.sharing"
  }
}
