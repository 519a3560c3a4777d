package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Loads and stores [PermissionSettings]. A project's settings live in its `.idea` folder; without
 * a project they are kept in memory only. Each project gets one shared settings object.
 */
open class PermissionPersistence {
  private val loaded = ConcurrentHashMap<String, PermissionSettings>()

  /** Returns the settings of [project], reading them from disk the first time. */
  open fun loadPermissionSettings(project: Project? = null): PermissionSettings {
    val file = settingsFile(project)
    return loaded.computeIfAbsent(file?.path ?: "") {
      val states = file?.takeIf { it.isFile }?.let { json.decodeFromString(serializer, it.readText()) }
      PermissionSettings(states.orEmpty().toMutableMap(), project = project)
    }
  }

  /** Writes [settings] to the file of its project, if it has one. */
  open fun storePermissionSettings(settings: PermissionSettings) {
    val file = settingsFile(settings.project) ?: return
    file.parentFile.mkdirs()
    file.writeText(json.encodeToString(serializer, settings.idToState.toMap()))
  }

  private fun settingsFile(project: Project?): File? =
    project?.basePath?.let { File(it, ".idea/agentPermissions.json") }

  companion object {
    private val json = Json { prettyPrint = true }
    private val serializer = MapSerializer(String.serializer(), PermissionState.serializer())

    /** The application's persistence. */
    val instance = PermissionPersistence()
  }
}
