// Host stand-in: the IDE's ModuleManager, the modules a Gradle sync would import: read from the
// settings file's include lines and the source-set folders under each project's src/.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** The modules of a project. */
class ModuleManager private constructor(private val project: Project) {
  /** A module per Gradle project with a build file, and one per source set of it. */
  val modules: Array<Module>
    get() =
      gradlePaths()
        .flatMap { path ->
          val dir = project.baseDir.resolve(path.removePrefix(":").replace(':', '/'))
          val holderName =
            (listOf(project.name) + path.split(':').filter { it.isNotEmpty() }).joinToString(".")
          val sourceSets =
            dir
              .resolve("src")
              .takeIf { it.isDirectory() }
              ?.listDirectoryEntries()
              ?.filter { it.isDirectory() }
              ?.map { it.name }
              ?.sorted()
              .orEmpty()
          listOf(Module(project, holderName, dir, path, null)) +
            sourceSets.map { Module(project, "$holderName.$it", dir, path, it) }
        }
        .toTypedArray()

  /** ":" and the paths the settings file includes, each with a build file. */
  private fun gradlePaths(): List<String> {
    val settings =
      listOf("settings.gradle.kts", "settings.gradle")
        .map { project.baseDir.resolve(it) }
        .firstOrNull { Files.isRegularFile(it) }
        ?.let(Files::readString)
        .orEmpty()
    val included =
      INCLUDE.findAll(settings)
        .flatMap { QUOTED.findAll(it.groupValues[1]) }
        .map { ":" + it.groupValues[1].removePrefix(":") }
    return (listOf(":") + included).distinct().filter { hasBuildFile(it) }
  }

  private fun hasBuildFile(path: String): Boolean {
    val dir: Path = project.baseDir.resolve(path.removePrefix(":").replace(':', '/'))
    return listOf("build.gradle.kts", "build.gradle").any { Files.isRegularFile(dir.resolve(it)) }
  }

  companion object {
    private val INCLUDE = Regex("""include\s*\(?([^)\n]*)""")
    private val QUOTED = Regex("""["']([^"']+)["']""")

    /** The module manager of [project]. */
    @JvmStatic fun getInstance(project: Project): ModuleManager = ModuleManager(project)
  }
}
