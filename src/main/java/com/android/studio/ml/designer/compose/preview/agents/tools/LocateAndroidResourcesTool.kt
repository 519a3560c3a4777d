/*
 * An agent tool that takes a file path and lists the res folders found by
 * AndroidResourceResolver.findResDirs, followed by a summary of each values XML file in them. Its
 * handler first sets a payload describing the step. It then resolves the path against the project
 * base and does the folder search and XML parsing on the IO dispatcher. Finally it sets
 * step.response: an error when no folder is found, otherwise text where each res folder path is
 * followed by its indented file lines.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import org.w3c.dom.Element

/** The arguments of locate_android_resources. */
@Serializable
data class LocateAndroidResourcesArgs(
  @ToolArgument(description = "The absolute path of the layout XML or source file")
  val filePath: String,
)

/** Finds the res folders of a file's module and the values files in them. */
@ToolDescription(
  summary = "Locates the resource files (themes.xml, colors.xml...) of a layout's module.",
  description =
    "Lists the res folders that the module of the given file uses and, in each values folder, " +
      "the XML files with the kinds of resources they declare and the names of their styles.",
)
@ToolResult(description = "The res folders and their values files, one per line.")
class LocateAndroidResourcesTool : Tool<LocateAndroidResourcesArgs> {
  /**
   * This is the name the model uses to call the tool.
   */
  override val name: String = "locate_android_resources"

  override fun createHandler(context: ToolContext, args: LocateAndroidResourcesArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(
          SimplePayload(
            args,
            ToolIconEnum.GENERIC,
            "Locating the resources of ${args.filePath}",
            "Located the resources of ${args.filePath}",
          )
        )
        // A relative path is taken under the project's base directory, so the error message shows
        // the resolved file.
        val file = resolveProjectFile(context.project, args.filePath)
        val resDirs =
          withContext(Dispatchers.IO) {
            // Each folder is described inside the same IO block, so every file listing and parse
            // stays off the caller's dispatcher.
            AndroidResourceResolver.findResDirs(context.project, file).map { it to describe(it) }
          }
        step.response =
          if (resDirs.isEmpty()) {
            Response.error("No res folder found for $file", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
          } else {
            // An example of the output: "/p/app/src/main/res", then "  values/colors.xml: 3
            // color", then "  values/themes.xml: 1 style (Theme.App)".
            Response.success(resDirs.joinToString("\n") { (dir, files) -> "$dir\n$files" })
          }
      }
    }

  /** A line per values file of [res]: its path, the count per resource kind and its styles. */
  private fun describe(res: File): String {
    // One builder is reused for every file. newDocumentBuilder turns off external entities and
    // external DTD loading.
    val builder = newDocumentBuilder()
    // Folders and files are sorted by name so the output order is stable, with "values" listed
    // before "values-night".
    return res.listFiles { f -> f.isDirectory && f.name.startsWith("values") }.orEmpty()
      .sortedBy { it.name }
      .flatMap { dir -> dir.listFiles { f -> f.extension == "xml" }.orEmpty().sortedBy { it.name } }
      .joinToString("\n") { xml ->
        val nodes = runCatching { builder.parse(xml).documentElement.childNodes }.getOrNull()
        // A file that fails to parse gives null nodes, but it still gets a line, with an empty
        // list of kinds.
        val entries = (0 until (nodes?.length ?: 0)).mapNotNull { nodes?.item(it) as? Element }
        // Only top-level elements are counted, by tag name, so items inside styles are not
        // included. For example, three colors and one dimen give "3 color, 1 dimen".
        val kinds = entries.groupingBy { it.tagName }.eachCount().entries
          .joinToString(", ") { "${it.value} ${it.key}" }
        // Style names are appended in parentheses after the counts, and nothing is appended when
        // the file has no styles.
        val styles = entries.filter { it.tagName == "style" }.map { it.getAttribute("name") }
        "  ${xml.parentFile.name}/${xml.name}: $kinds" +
          if (styles.isEmpty()) "" else " (${styles.joinToString(", ")})"
      }
  }
}
