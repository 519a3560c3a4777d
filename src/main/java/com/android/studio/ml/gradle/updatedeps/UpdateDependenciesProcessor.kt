package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.gradle.MavenVersions
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime

/**
 * Finds the dependencies of a Gradle project, in its build files and version catalog, that have a
 * newer stable version, and writes the upgrades the user picks.
 */
object UpdateDependenciesProcessor {
  /** An upgrade of [artifact] (`group:name`) whose version is written at [range] of [file]. */
  class LibraryUpgrade(
    val artifact: String,
    val fromVersion: String,
    val toVersion: String,
    internal val file: Path,
    internal val range: IntRange,
  ) {
    /** Whether the upgrade is picked. */
    var included: Boolean = true
  }

  /** The upgrades found. */
  class LibraryManager(val libraries: List<LibraryUpgrade>) {
    val isEmpty: Boolean
      get() = libraries.isEmpty()

    fun getIncludedLibraries(): List<LibraryUpgrade> = libraries.filter { it.included }
  }

  /** The result of [analyze], which [finish] writes once the user picked the upgrades. */
  class UpdateDependenciesContinuation
  internal constructor(
    private val project: Project,
    val libraryManager: LibraryManager,
    private val stamps: Map<Path, FileTime>,
  ) {
    /** Whether the project is open and no analysed file changed since. */
    fun stillValid(): Boolean =
      project.isOpen && stamps.all { (file, stamp) -> Files.getLastModifiedTime(file) == stamp }

    /** Writes the picked upgrades into the files; false when the files changed meanwhile. */
    fun finish(): Boolean {
      if (!stillValid()) return false
      for ((file, upgrades) in libraryManager.getIncludedLibraries().groupBy { it.file }) {
        val text = StringBuilder(Files.readString(file))
        upgrades
          .sortedByDescending { it.range.first }
          .forEach { text.replace(it.range.first, it.range.last + 1, it.toVersion) }
        Files.writeString(file, text)
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file)
      }
      return true
    }
  }

  /**
   * Finds the upgrades of [project]'s dependencies; libraries that cannot be looked up are skipped.
   */
  fun analyze(project: Project): UpdateDependenciesContinuation {
    val files =
      (ModuleManager.getInstance(project)
          .modules
          .map { it.moduleDir }
          .distinct()
          .flatMap { dir ->
            listOf("build.gradle.kts", "build.gradle").map { dir.resolve(it) }
          } + listOf(project.baseDir.resolve("gradle/libs.versions.toml")))
        .filter { Files.isRegularFile(it) }
    val latest = mutableMapOf<String, String?>()
    val upgrades = files.flatMap { file ->
      val text = Files.readString(file)
      DEPENDENCY.findAll(text)
        .mapNotNull { match ->
          val (group, name) = match.destructured
          val versionGroup =
            match.groups[3] ?: versionOf(match.groups[4]!!.value, text) ?: return@mapNotNull null
          val version = versionGroup.value
          val newest =
            latest.getOrPut("$group:$name") {
              runCatching { MavenVersions.lookUp(group, name).lastOrNull(MavenVersions::isStable) }
                .getOrNull()
            }
          newest
            ?.takeIf { compareVersions(it, version) > 0 }
            ?.let {
              LibraryUpgrade("$group:$name", version, it, file, versionGroup.range)
            }
        }
        // Libraries that share a catalog version upgrade it once.
        .distinctBy { it.range }
        .toList()
    }
    return UpdateDependenciesContinuation(
      project,
      LibraryManager(upgrades),
      files.associateWith { Files.getLastModifiedTime(it) },
    )
  }

  /**
   * `"group:name:1.2.3"` in a build file, or `module = "group:name"` or `group = "group", name =
   * "name"` in a catalog, then `version = "1.2.3"` or `version.ref = "key"` (its key in group 4).
   */
  private val DEPENDENCY =
    Regex(
      """["']([\w.\-]+)(?::|["']\s*,\s*name\s*=\s*["'])([\w.\-]+)""" +
        """(?:(?::|["']\s*,\s*version\s*=\s*["'])(\d[\w.\-+]*)""" +
        """|["']\s*,\s*version\.ref\s*=\s*["']([\w.\-]+))["']"""
    )

  /** The version [key] of the catalog [text] names in its `[versions]`. */
  private fun versionOf(key: String, text: String): MatchGroup? =
    Regex("""(?m)^\s*${Regex.escape(key)}\s*=\s*["'](\d[\w.\-+]*)["']""").find(text)
      ?.groups
      ?.get(1)

  /** Compares dotted versions part by part, numbers as numbers. */
  private fun compareVersions(a: String, b: String): Int {
    val left = a.split('.', '-')
    val right = b.split('.', '-')
    for (i in 0 until maxOf(left.size, right.size)) {
      val l = left.getOrElse(i) { "0" }
      val r = right.getOrElse(i) { "0" }
      val ln = l.toIntOrNull()
      val rn = r.toIntOrNull()
      val result = if (ln != null && rn != null) ln.compareTo(rn) else l.compareTo(r)
      if (result != 0) return result
    }
    return 0
  }
}
