/*
 * Defines the agent-facing grep tool, whose annotations tell the model what the tool does, how to
 * call it and how overflowing results are paged from a dump file. The tool itself keeps only two
 * result limits and hands them, unchanged, to a fresh handler for each call, while the display
 * texts just insert the searched pattern into bundle messages.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.jetbrains.annotations.Nls

/**
 * The examples are Kotlin literals, so "fun .*\\\\(\\\\)" reaches the model as fun .*\\(\\), which
 * is how a call should escape the regex fun .*\(\).
 */
@ToolDescription(
  summary = "Finds all the files inside the project containing the given pattern",
  instructions =
    "Use this tool when searching for (complex) regular expression patterns. " +
      "If you need to search for a literal string or an uncertain symbol, or if you are unsure " +
      "whether the pattern is a valid regular expression, " +
      "consider using the `code_search` tool instead. This tool supports surrounding " +
      "context options similar to grep's -A, -B, and -C (maximum 20 lines). You can also use " +
      "`directory` to limit the search to a specific path and "+
      " `fileFilter` to filter files by name pattern (e.g., \"*.kt\")." +
      """

If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, and specifies the file's absolute path in the response. Since each line in this plain text file represents exactly one search result, you can read the file in specific line ranges to implement pagination.

The plain text file output format:
<file_path>: <line>: <matched_text>
Example:
/path/to/src/MainActivity.kt: 10: class MainActivity : AppCompatActivity()""",
  examples = [
    "grep(pattern = \"val x = 1\")",
    "grep(pattern = \"fun .*\\\\(\\\\)\")",
    "grep(pattern = \"foo\", directory = \"src/main/kotlin\")",
    "grep(pattern = \"bar\", fileFilter = \"*.kt\")",
    "grep(pattern = \"baz\", context = 2)",
  ],
)
/**
 * The result description names three grouping roots, so it must be kept in step with how the
 * handler groups entries.
 */
@ToolResult(
  description =
    "A formatted plain text string with search results grouped by semantic root (Project source, Gradle, Android SDK) where each entry includes the file path and a " +
      "list of matched lines in that file.",
)
/**
 * Both limits default to 1600 and 160 and are fixed per tool instance, so every handler it creates
 * shares the same values.
 */
class GrepToolV1(
  private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
  private val maxResultsInResponse: Int = MAX_SEARCH_RESULTS_IN_RESPONSE,
) : Tool<GrepToolV1Args> {
  // Must match the call name used in the examples above.
  override val name: String = "grep"

  override val icon: BasicToolIcon = BasicToolIcon.SEARCH

  @Nls
  override fun getRunningDisplayText(args: GrepToolV1Args): String {
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.grep.running", args.pattern)
  }

  @Nls
  override fun getCompletedDisplayText(args: GrepToolV1Args): String {
    return AgentsCoreBundle.message("sml.studiobot.agent.tool.grep.completed", args.pattern)
  }

  // Context and arguments are passed per call and never stored, so one tool instance can serve
  // overlapping runs.
  override fun createHandler(context: ToolContext, args: GrepToolV1Args): GrepToolHandlerV1 {
    return GrepToolHandlerV1(context, args, maxResults, maxResultsInResponse)
  }

  // contentRootPath is excluded from serialization and needs its null default so that decoding
  // still succeeds without it.
  @Serializable
  data class InternalGrepResult(
    val file: String,
    val line: Int,
    val text: String,
    @Transient
    val contentRootPath: String? = null
  )
}
