package com.android.studio.ml.designer.compose.preview.agents.tools

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** The outcome of resolving one resource reference. */
sealed interface ResolveResult {
  /** The value per values folder, such as "values" or "values-night", in folder order. */
  data class Success(val resolvedValues: Map<String, String>) : ResolveResult

  data class Error(val message: String) : ResolveResult
}

/**
 * Resolves resource references (`@type/name`) and theme attributes (`?attr/name`, `?name`) over
 * the res/values folders of the module that holds the context file. A reference whose value is
 * itself a reference is followed within the same folder, then in the default "values" folder.
 */
object AndroidResourceResolver {
  private val REFERENCE = Regex("""^@(?:\+)?([a-z]+)/([\w.]+)$""")
  private val ATTRIBUTE = Regex("""^\?(?:attr/)?([\w.:]+)$""")
  private const val MAX_CHAIN = 10

  /** Resolves [reference] for [contextFile] in [project]. */
  fun resolve(project: Project, contextFile: VirtualFile, reference: String): ResolveResult {
    val trimmed = reference.trim()
    if (trimmed.startsWith("@android:") || trimmed.startsWith("?android:")) {
      return ResolveResult.Error("Framework resources are not available: $trimmed")
    }
    val reference = REFERENCE.matchEntire(trimmed)
    val attribute = ATTRIBUTE.matchEntire(trimmed)
    if (reference == null && attribute == null) {
      return ResolveResult.Error("Not a resource reference: $trimmed")
    }
    val resDirs = findResDirs(project, File(contextFile.path))
    if (resDirs.isEmpty()) return ResolveResult.Error("No res folder found for ${contextFile.path}")
    val folders = readValueFolders(resDirs)
    val values = linkedMapOf<String, String>()
    for ((folder, entries) in folders) {
      val value =
        if (reference != null) entries.resources[key(reference)]
        else entries.themeItems[attribute!!.groupValues[1]]
      if (value == null) continue
      values[folder] = follow(value, entries, folders["values"])
    }
    return if (values.isEmpty()) ResolveResult.Error("Resource not found: $trimmed")
    else ResolveResult.Success(values)
  }

  /** Follows [value] through references to a plain value, first in [entries], then [defaults]. */
  private fun follow(value: String, entries: ValueFolder, defaults: ValueFolder?): String {
    var current = value
    repeat(MAX_CHAIN) {
      val match = REFERENCE.matchEntire(current.trim()) ?: return current
      current =
        entries.resources[key(match)] ?: defaults?.resources?.get(key(match)) ?: return current
    }
    return current
  }

  private fun key(match: MatchResult) = "${match.groupValues[1]}/${match.groupValues[2]}"

  /** The res folders of the context file's module, or every src/<set>/res of the project. */
  internal fun findResDirs(project: Project, context: File): List<File> {
    val res =
      generateSequence(context.parentFile) { it.parentFile }.firstOrNull { it.name == "res" }
    if (res != null) {
      // The module's other source sets (main, debug...) also contribute values.
      val sourceSets = res.parentFile?.parentFile?.listFiles().orEmpty()
      return (listOf(res) + sourceSets.map { File(it, "res") }).filter { it.isDirectory }.distinct()
    }
    val base = File(project.basePath ?: return emptyList())
    return base.walkTopDown()
      .onEnter { it.name != "build" && !it.name.startsWith(".") }
      .filter { it.isDirectory && it.name == "res" && it.parentFile.parentFile?.name == "src" }
      .toList()
  }

  /** The resources and theme items declared in a values folder. */
  private class ValueFolder {
    val resources = mutableMapOf<String, String>()
    val themeItems = mutableMapOf<String, String>()
  }

  /** Reads every values* folder of [resDirs], by folder name, "values" first. */
  private fun readValueFolders(resDirs: List<File>): Map<String, ValueFolder> {
    val folders = sortedMapOf<String, ValueFolder>()
    val builder = newDocumentBuilder()
    for (res in resDirs) {
      for (dir in res.listFiles { f -> f.isDirectory && f.name.startsWith("values") }.orEmpty()) {
        val folder = folders.getOrPut(dir.name) { ValueFolder() }
        for (xml in dir.listFiles { f -> f.extension == "xml" }.orEmpty()) {
          val root = runCatching { builder.parse(xml).documentElement }.getOrNull() ?: continue
          root.childElements().forEach { readEntry(it, folder) }
        }
      }
    }
    return folders
  }

  private fun readEntry(element: Element, folder: ValueFolder) {
    val name = element.getAttribute("name").ifEmpty { return }
    val type = if (element.tagName == "item") element.getAttribute("type") else element.tagName
    if (type == "style") {
      // Theme items name attributes with or without the android: prefix.
      element.childElements().filter { it.tagName == "item" }.forEach {
        folder.themeItems.putIfAbsent(it.getAttribute("name"), it.textContent.trim())
      }
    }
    folder.resources["$type/$name"] = element.textContent.trim()
  }

  private fun Element.childElements(): List<Element> =
    (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }
}

/** A parser of project files (resources, journeys) that neither reads nor fetches entities from outside the file. */
internal fun newDocumentBuilder(): DocumentBuilder =
  DocumentBuilderFactory.newInstance().apply {
    setFeature("http://xml.org/sax/features/external-general-entities", false)
    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
  }.newDocumentBuilder()
