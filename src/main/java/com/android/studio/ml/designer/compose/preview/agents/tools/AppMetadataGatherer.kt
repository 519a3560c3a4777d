package com.android.studio.ml.designer.compose.preview.agents.tools

import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What the layout migration planner is told about an app: its themes, the qualifiers of its
 * layout folders, its activities and fragments, and how much of it already uses Compose.
 */
data class AppMetadata(
  val themes: List<String>,
  val layoutQualifiers: List<String>,
  val activities: List<String>,
  val fragments: List<String>,
  val layoutFileCount: Int,
  val composableFileCount: Int,
) {
  /** The metadata as a Markdown list for a prompt. */
  fun toPromptFormat(): String = buildString {
    fun section(title: String, items: List<String>) =
      append("- $title: ${items.joinToString(", ").ifEmpty { "none" }}\n")
    section("Themes", themes)
    section("Layout folders", layoutQualifiers)
    section("Activities", activities)
    section("Fragments", fragments)
    append("- Compose usage: $composableFileCount source files with composables, ")
    append("$layoutFileCount XML layout files\n")
  }
}

/** Gathers [AppMetadata] from the project's files. */
object AppMetadataGatherer {
  private val STYLE = Regex("""<style\s+name="(Theme[^"]*)"""")
  private val ACTIVITY = Regex("""<activity[^>]*android:name="([^"]+)"""")
  private val FRAGMENT =
    Regex("""class\s+(\w+)[^{]*?(?::\s*[\w.]*Fragment\(|\bextends\s+[\w.]*Fragment\b)""")

  /** Reads the metadata of [project]'s sources, skipping build output and hidden folders. */
  suspend fun gather(project: Project): AppMetadata =
    withContext(Dispatchers.IO) {
      val files =
        File(project.basePath ?: "")
          .walkTopDown()
          .onEnter { it.name != "build" && !it.name.startsWith(".") }
          .filter { it.isFile }
          .toList()
      val layouts =
        files.filter { it.extension == "xml" && it.parentFile.name.startsWith("layout") }
      val sources = files.filter { it.extension == "kt" || it.extension == "java" }
      fun List<File>.matches(regex: Regex) =
        flatMap { f -> regex.findAll(f.readText()).map { it.groupValues[1] } }.distinct().sorted()
      AppMetadata(
        themes = files.filter { it.parentFile.name.startsWith("values") }.matches(STYLE),
        layoutQualifiers = layouts.map { it.parentFile.name }.distinct().sorted(),
        activities = files.filter { it.name == "AndroidManifest.xml" }.matches(ACTIVITY),
        fragments = sources.matches(FRAGMENT),
        layoutFileCount = layouts.size,
        composableFileCount = sources.count { "@Composable" in it.readText() },
      )
    }
}
