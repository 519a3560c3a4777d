/*
 * Defines the find_usages agent tool, which finds the references and declarations of a symbol.
 * FindUsagesTool supplies the serializer for incoming call payloads and, for each call, builds a
 * FindUsagesToolHandler from that call's context and arguments plus the tool's file system and
 * result caps. The nested data classes carry results. Usage groups matched lines under one file
 * path and renders them as text. InternalUsage is a single flat hit whose rank and content root
 * are kept out of serialization.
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
 * A tool for finding all usages of a given symbol. Unlike a simple textual
 * search
 * (e.g. grep), this tool understands the semantic
 * relationship between symbols. For
 * example, when used on a string
 * resource id in Android, grep will return only
 * usages of R.string.<name>
 * in code, while this tool will also return the
 * declaration of this resource in
 * strings.xml files, including its translations to
 * other languages.
 */
@ToolDescription(
    summary = "Finds all references and declarations of a symbol (class, method, variable, or Android resource) across the entire project using semantic analysis",
    instructions =
        "Unlike text-based searches (grep), this tool understands symbol relationships. " +
            "For example, searching for a string resource ID will return both its code usages (R.string.name) " +
            "and its declarations across all translation files (strings.xml, values-es/strings.xml, etc.). " +
            "This tool supports surrounding context options similar to grep's -A, -B, and -C (maximum 20 lines).\n\n" +
            "If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, " +
            "and specifies the file's absolute path in the response. " +
            "Since each line in this plain text file represents exactly one search result, " +
            "you can read the file in specific line ranges to implement pagination.\n\n" +
            "The plain text file output format:\n" +
            "<type>: <file_path>: <line>: <matched_text>\n" +
            "Example:\n" +
            "CLASS_NEW_OPERATOR: /path/to/src/MainActivity.kt: 15: val controller = Controller()\n\n" +
            "IMPORTANT: This tool understands semantic relationships. " +
            "If a search for a simple name returns too many results, do not try to add parentheses or parameters. " +
            "Instead, use the Fully Qualified Name (FQN) to narrow the search to a specific package or class.\n\n" +
            "General tip: use this tool before editing any declaration names or type signatures, " +
            "as the usages may need to be edited first. " +
            "If you still cannot resolve the exact symbol, provide `contextFile` and `contextSnippet`.",
    examples =
        [
            "find_usages(symbol = \"MyClass\")",
            "find_usages(symbol = \"com.metrolist.music.db.DatabaseDao#song\")",
            "find_usages(symbol = \"DatabaseDao#song\")",
            "find_usages(symbol = \"some_method\", type = \"call\")",
            "find_usages(symbol = \"some_method\", contextFile = \"/path/to/src/MentionsMethod.kt\")",
            "find_usages(symbol = \"foo\", contextSnippet = \"fun foo() {\", contextFile = \"/path/to/src/MentionsFoo.kt\")",
            "find_usages(symbol = \"UiFilter\", filter = \"UiFilter<Unit>\")",
            "find_usages(symbol = \"MyClass\", include = \"**/src/**\")",
            "find_usages(symbol = \"MyClass\", exclude = \"**/{test,resources}/**\")",
        ],
)
/**
 * The result description promises text grouped by usage type and by root, with each entry giving a
 * file path and its matched lines.
 */
@ToolResult(
    description =
        "A formatted plain text string " +
            "for results grouped by the usage type (e.g., 'Method call'," +
            " 'Field access') and further categorized by semantic " +
            "root (Project source, Gradle, Android SDK) " +
            "where each entry includes the file path " +
            "and a list of matched lines in that file.",
)
/**
 * All three constructor values are only forwarded, unchanged, to every handler made in
 * createHandler. The tool keeps no per-call state of its own, so one instance can serve many
 * calls.
 */
class FindUsagesTool(
    private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
    private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
    private val maxResultsInResponse: Int = MAX_SEARCH_RESULTS_IN_RESPONSE,
) : Tool<FindUsagesArgs> {
    override val name: String = "find_usages"
    override val serializationId: String = "FindUsagesPayload_FindUsagesTool_v1"

    // The serializer is for FindUsagesPayload, whose type bound ties it to FindUsagesArgs.
    // Incoming calls are therefore decoded into the same argument type that createHandler
    // receives.
    override val payloadSerializer: KSerializer<out ToolCallPayload<FindUsagesArgs>>
        get() = FindUsagesPayload.serializer()

    // Every call gets a fresh handler, so the context and args it holds belong to that one call
    // alone.
    override fun createHandler(context: ToolContext, args: FindUsagesArgs): ToolHandler {
        return FindUsagesToolHandler(context, args, fileSystem, maxResults, maxResultsInResponse)
    }

    @Serializable
    data class Usage(override var path: String, override val results: List<UsageInFile>) : SearchToolResult<Usage.UsageInFile> {
        @Serializable
        data class UsageInFile(
            val text: String,
            val line: Int,
        )

        override fun formatAllResults(indentation: String): String {
            val res = StringBuilder()
            results.forEach { res.appendLine("line ${it.line}: ${it.text}".trim().prependIndent(indentation)) }
            return res.toString()
        }
    }

    // rank and contentRootPath are @Transient, so kotlinx.serialization leaves them out of the
    // encoded form. When decoding, they take their defaults of 1000 and null. Only type, file,
    // line and text survive a round trip.
    @Serializable
    data class InternalUsage(
        val type: String,
        val file: String,
        val line: Int,
        val text: String,
        @Transient val rank: Int = 1000,
        @Transient val contentRootPath: String? = null,
    )
}
