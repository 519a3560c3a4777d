/*
 * Defines the "find_declaration" agent tool. Its annotations hold the summary, usage instructions,
 * call examples and result description given to the model, and the class supplies the tool name, a
 * payload serialization id and the payload serializer. Each call goes through createHandler, which
 * builds a new handler from that call's context and arguments plus the file system and two result
 * limits the tool holds. InternalResult is the serializable record of one found declaration.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The instructions are a raw string run through trimIndent, so the source indentation is stripped.
 * The examples show the accepted symbol forms: a plain name, Class#member, a fully qualified name,
 * a context snippet with its file, and include or exclude globs.
 */
@ToolDescription(
  summary =
    "Finds the exact definition site of a symbol (class, method, variable, field, constant, or Android resource/color) across the project and its dependencies (if source is available) using semantic resolution.",
  instructions =
    """
    This tool is a "smart jump-to-definition" that is superior to text-based searches because it resolves references to their true source, even across languages. For example, it can jump from a Kotlin usage of an Android resource (e.g., `R.string.title` or `R.color.primary`) directly to the corresponding tag in a resource XML file (e.g., `strings.xml` or `colors.xml`). It can also find declarations in 3rd-party libraries if their source is available in the project's dependencies. The name of the symbol can be flexible: partial match (someMethod vs. someMethodName) or case-insensitive (thisisnotcamel vs. ThisIsCamel).
    If this tool does not find a match, DO NOT fall back to shell `grep`. Instead, use the built-in `grep` tool to search for the string literally. Fallback to shell commands is strictly prohibited.

    If you supply the name of a file where the symbol was referenced, or optionally the code snippet around the reference, this tool will find the exact declaration; otherwise it will return many matches by name.

    IMPORTANT: This tool understands semantic relationships. If a search for a simple name returns too many results, do not try to add parentheses or parameters. Instead, use the Fully Qualified Name (FQN) to narrow the search to a specific package or class.

    If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, and specifies the file's absolute path in the response. Since each line in this plain text file represents exactly one search result, you can read the file in specific line ranges to implement pagination.

    The plain text file output format:
    <fullyQualifiedName> (<type>): <file_path>: <line>: <declaration_text>
    Example:
    com.example.Controller (class): /path/to/src/Controller.kt: 5: class Controller
    """,
  examples =
    [
      "find_declaration(symbol = \"ClassName\")",
      "find_declaration(symbol = \"ClassName#foo\")",
      "find_declaration(symbol = \"noncamelcase#bar\")",
      "find_declaration(symbol = \"com.metrolist.music.db.DatabaseDao#song\")",
      "find_declaration(symbol = \"foo\", contextSnippet = \"val result = foo()\", contextFile = \"/path/to/src/File.kt\")",
      "find_declaration(symbol = \"ClassName\", include = \"**/src/**\")",
      "find_declaration(symbol = \"ClassName\", exclude = \"**/{test,resources}/**\")",
    ],
)
@ToolResult(
  description =
    "A formatted plain text string with search results grouped by semantic root (Project source, Gradle, Android SDK) where each entry includes the file path and a list of found declarations in that file."
)
/**
 * By default the tool uses the local file system, with limits of 1600 and 160. Callers may pass
 * other values, and neither limit is checked here; both are only passed on to each handler.
 */
internal class FindDeclarationTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
  private val maxResultsInResponse: Int = MAX_SEARCH_RESULTS_IN_RESPONSE,
) : Tool<FindDeclarationArgs> {
  // This string must equal the name tested in FindDeclarationToolMetadataExtractor.canExtract, or
  // telemetry for this tool is no longer extracted.
  override val name = "find_declaration"

  // Fixed id for the payload format that getPayloadSerializer returns; its v1 suffix marks that
  // format's version.
  override val serializationId = "FindDeclarationPayload_FindDeclarationTool_v1"

  // A new handler is built for every call, so the tool object keeps no per-call state.
  override fun createHandler(context: ToolContext, args: FindDeclarationArgs): ToolHandler {
    return FindDeclarationToolHandler(context, args, fileSystem, maxResults, maxResultsInResponse)
  }

  // FindDeclarationToolMetadataExtractor casts step payloads to this same FindDeclarationPayload
  // type.
  override val payloadSerializer
    get() = FindDeclarationPayload.serializer()

  @Serializable
  internal data class InternalResult(
    val path: String,
    val line: Int?,
    val fullyQualifiedName: String,
    val text: String,
    val type: String?,
    @Transient val contentRootPath: String? = null,
  )
}
