/*
 * Resolves a symbol name, optionally narrowed by a context file, a snippet and path globs, to its
 * declarations through the IDE's semantic resolver, and reports them both as a text reply and as
 * clickable results. Handler.handle drives the run. findDeclarations resolves inside a read action
 * that waits for smart mode and committed documents, then wraps each hit in a smart pointer.
 * processDeclarations hands the pointers to up to 16 coroutine workers that render each one to an
 * InternalResult, and handle sorts them. updatePayload then publishes a trimmed list to a
 * StateFlow for the UI, and prepareResponse builds grouped text, writing every result to a session
 * file when the reply had to be cut.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Tool that finds the declaration of a named symbol. */
@ToolDescription(
  summary =
    "Finds the exact definition site of a symbol (class, method, variable, field, constant, or" +
      " Android resource/color) across the project and its dependencies (if source is available)" +
      " using semantic resolution.",
  instructions =
    """This tool is a "smart jump-to-definition" that is superior to text-based searches because it resolves references to their true source, even across languages. For example, it can jump from a Kotlin usage of an Android resource (e.g., `R.string.title` or `R.color.primary`) directly to the corresponding tag in a resource XML file (e.g., `strings.xml` or `colors.xml`). It can also find declarations in 3rd-party libraries if their source is available in the project's dependencies. The name of the symbol can be flexible: partial match (someMethod vs. someMethodName) or case-insensitive (thisisnotcamel vs. ThisIsCamel).
If this tool does not find a match, DO NOT fall back to shell `grep`. Instead, use the built-in `grep` tool to search for the string literally. Fallback to shell commands is strictly prohibited.

If you supply the name of a file where the symbol was referenced, or optionally the code snippet around the reference, this tool will find the exact declaration; otherwise it will return many matches by name.

IMPORTANT: This tool understands semantic relationships. If a search for a simple name returns too many results, do not try to add parentheses or parameters. Instead, use the Fully Qualified Name (FQN) to narrow the search to a specific package or class.

If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, and specifies the file's absolute path in the response. Since each line in this plain text file represents exactly one search result, you can read the file in specific line ranges to implement pagination.

The plain text file output format:
<fullyQualifiedName> (<type>): <file_path>: <line>: <declaration_text>
Example:
com.example.Controller (class): /path/to/src/Controller.kt: 5: class Controller""",
  examples =
    [
      "find_declaration(symbol = \"ClassName\")",
      "find_declaration(symbol = \"ClassName#foo\")",
      "find_declaration(symbol = \"noncamelcase#bar\")",
      "find_declaration(symbol = \"com.metrolist.music.db.DatabaseDao#song\")",
      "find_declaration(symbol = \"foo\", contextSnippet = \"val result = foo()\"," +
        " contextFile = \"/path/to/src/File.kt\")",
      "find_declaration(symbol = \"ClassName\", include = \"**/src/**\")",
      "find_declaration(symbol = \"ClassName\", exclude = \"**/{test,resources}/**\")",
    ],
)
@ToolResult(
  description =
    "A formatted plain text string with search results grouped" +
      " by semantic root (Project source, Gradle, Android SDK) where each entry includes the file" +
      " path and a list of found declarations in that file."
)
/**
 * The file system and both limits are passed unchanged to every Handler: maxResults caps what the
 * resolver returns, and maxResultsInResponse caps the entries shown in the reply and in the UI
 * list.
 */
class FindDeclarationToolV1(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
  private val maxResultsInResponse: Int = MAX_SEARCH_RESULTS_IN_RESPONSE,
) : Tool<FindDeclarationToolV1.Args> {
  override val name = "find_declaration"

  override val icon = BasicToolIcon.SEARCH

  // Shows the symbol after sanitizeSymbol, the same form the handler uses as its search term.
  override fun getRunningDisplayText(args: Args) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.findDeclaration.running",
      sanitizeSymbol(args.symbol),
    )

  override fun getCompletedDisplayText(args: Args) =
    AgentsCoreBundle.message(
      "sml.studiobot.agent.tool.findDeclaration.completed",
      sanitizeSymbol(args.symbol),
    )

  // Each call builds a new Handler, so the published results and the read constraints belong to a
  // single invocation.
  override fun createHandler(context: ToolContext, args: Args): SearchResultsToolHandler =
    Handler(context, fileSystem, args, maxResults, maxResultsInResponse)

  // Only symbol is required; the other arguments default to empty strings and are forwarded as
  // given to DeclarationResolver.
  @Serializable
  data class Args(
    @ToolArgument(
      description =
        "The name of the declaration to find (e.g., \"MyClass\") or its Fully Qualified Name" +
          " (e.g., \"com.package.MyClass#myMethod\"). CRITICAL RULES about symbol:\n" +
          "  1. NO SIGNATURES: Do NOT include parentheses, parameter lists, or types. (Use" +
          " \"song\", NOT \"song(String?)\").\n" +
          "  2. SEPARATOR FOR MEMBERS: Use '#' as the separator between class and member" +
          " variables or functions (e.g., \"com.metrolist.music.db.DatabaseDao#song\").\n" +
          "  3. USE FQN FOR PRECISION: If a symbol name is common, provide the Fully Qualified" +
          " Name to avoid irrelevant results.\n" +
          "  4. CASE INSENSITIVE: Search is case-insensitive."
    )
    val symbol: String,
    @ToolArgument(
      description =
        "An optional small snippet of surrounding text to help identify a specific symbol within" +
          " a file"
    )
    val contextSnippet: String = "",
    @ToolArgument(
      description =
        "Optional absolute path of the file in which the symbol reference resides; without this," +
          " search everywhere"
    )
    val contextFile: String = "",
    @ToolArgument(
      description =
        "Optional glob-like pattern to filter search results by file path" +
          " (e.g., \"**/src/*\")."
    )
    val include: String = "",
    @ToolArgument(
      description =
        "Optional glob-like pattern to filter out search" +
          " results by file path (e.g., \"**/test/*\")."
    )
    val exclude: String = "",
  )

  // Holds the state of one search: the sanitized symbol, the read constraints and the flow of
  // results shown in the UI.
  class Handler(
    val context: ToolContext,
    private val fileSystem: VirtualFileSystem,
    val args: Args,
    private val maxResults: Int,
    private val maxResultsInResponse: Int,
  ) : SearchCodebaseToolHandler {
    // Computed once and reused as the search term, as the resolver input and, after its last dot,
    // to pick the display line.
    private val symbol = sanitizeSymbol(args.symbol)

    // Both constraints are applied to the resolver call and to updatePayload, so resolution runs
    // only after indexing has finished and editor documents are committed to PSI.
    private val inSmartMode = ReadConstraint.inSmartMode(context.project)
    private val withDocumentsCommitted = ReadConstraint.withDocumentsCommitted(context.project)

    override val terms: List<String> = listOf(symbol)

    // Starts empty and is written only by updatePayload, so it stays empty when nothing matched or
    // resolution failed.
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()

    // Navigates to the stored absolute path and line, where the line is -1 when it could not be
    // determined.
    override val onResultClick: (SearchResult) -> Unit = { result ->
      navigateToPath(context.project, result.absoluteFilePath, result.line)
    }

    // A SymbolResolutionException becomes an error response, with a dedicated status when an
    // aiexclude rule caused it; other exceptions are not caught here.
    override suspend fun handle(): Response =
      try {
        val declarations = findDeclarations()
        if (declarations.isEmpty()) {
          Response.success("No matches found")
        } else {
          val results = processDeclarations(declarations)
          val sortedList =
            results.sortedWith(
              compareBy({ it.path }, { it.line }, { it.type })
            )

          // The payload is published before the text reply is built; each of the two applies the
          // same character and count limits on its own.
          updatePayload(sortedList)
          val response = prepareResponse(sortedList)

          Response.success(response)
        }
      } catch (e: SymbolResolutionException) {
        Response.error(
          e.reason,
          if (e.isAiExclude) {
            Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
          } else {
            Response.ToolExecutionStatus.ERROR_OCCURRED
          },
        )
      }

    // Smart pointers let the elements outlive this read action; processDeclarations dereferences
    // them later in separate read actions.
    private suspend fun findDeclarations(): List<SmartPsiElementPointer<PsiElement>> {
      // tryGuessingSymbolByPrefix is enabled, so partial names can match, and SDK and dependency
      // sources are searched when available.
      return constrainedReadAction(inSmartMode, withDocumentsCommitted) {
        val rawDeclarations =
          DeclarationResolver.resolve(
            project = context.project,
            symbol = symbol,
            contextSnippet = args.contextSnippet,
            contextFile = args.contextFile,
            fileSystem = fileSystem,
            permissions = context.permissions,
            tryGuessingSymbolByPrefix = true,
            include = args.include,
            exclude = args.exclude,
            maxResults = maxResults,
            includeSdkAndDepsIfAvailable = true,
          )

        val sp = SmartPointerManager.getInstance(context.project)
        // One raw hit may expand into several declarations through SearchTargetResolver, and a
        // null falls back to the hit itself. distinct removes an element reached from two hits
        // before any pointer is made.
        rawDeclarations
          .flatMap { symbolSearchResult ->
            val element = symbolSearchResult.element
            SearchTargetResolver.resolveDeclarations(element) ?: listOf(element)
          }
          .distinct()
          .map { sp.createSmartPsiElementPointer(it) }
      }
    }

    // Fans the pointers out to workers over one channel and collects their results from another.
    // The input must not be empty: with no declarations no worker starts, output is never closed,
    // and the collecting loop would not end. handle calls this only after its empty check.
    private suspend fun processDeclarations(
      declarations: List<SmartPsiElementPointer<PsiElement>>
    ): List<InternalResult> = coroutineScope {
      val project = context.project
      val service = AiExcludeService.getInstance(project)
      // Both channels are unbounded, so no send ever suspends waiting for a reader.
      val input = Channel<SmartPsiElementPointer<PsiElement>>(Channel.UNLIMITED)
      val output = Channel<InternalResult>(Channel.UNLIMITED)
      val results = mutableListOf<InternalResult>()

      val sender = launch {
        for (declaration in declarations) {
          input.send(declaration)
        }
      }

      // Closing input after the last send lets each worker's loop end once the queue is drained.
      sender.invokeOnCompletion { input.close() }

      // For example, 5 declarations start 5 workers and 40 start 16.
      val numberOfWorkers = minOf(16, declarations.size)
      val activeWorkers = AtomicInteger(numberOfWorkers)

      repeat(numberOfWorkers) {
        launch {
          try {
            for (pointer in input) {
              val internalResults =
                readAction {
                  // A pointer whose element no longer exists yields no results.
                  val element = pointer.element ?: return@readAction emptyList<InternalResult>()
                  // The content root is kept only for grouping the reply; it is null when the file
                  // lies outside every content root.
                  val contentRootPath =
                    pointer.virtualFile
                      ?.let { ProjectFileIndex.getInstance(project).getContentRootForFile(it) }
                      ?.path
                  val (path, resultsInPath) = toResult(element, context, service)
                  resultsInPath.map { (line, fqName, text, type) ->
                    InternalResult(path, line, fqName, text, type, contentRootPath)
                  }
                }
              // Sending happens outside readAction, so the read lock is not held while the
              // coroutine may suspend.
              for (internalResult in internalResults) {
                output.send(internalResult)
              }
            }
          } finally {
            // The last worker to finish closes the output so the collecting loop below ends.
            if (activeWorkers.decrementAndGet() == 0) output.close()
          }
        }
      }

      // Ends when the last worker closes output.
      for (result in output) {
        results.add(result)
      }

      results
    }

    // Applies the same limits as prepareResponse, then drops entries whose file cannot be found,
    // such as an "<unknown>" path, or whose file aiexclude blocks for these permissions, and
    // reduces each entry's text to one line.
    private suspend fun updatePayload(sortedList: List<InternalResult>) {
      val itemsLimitedByTokens =
        sortedList.takeElementsNotExceedingCharsLimit { it.text.length }

      val limitedResults = itemsLimitedByTokens.take(maxResultsInResponse)
      val service = AiExcludeService.getInstance(context.project)

      constrainedReadAction(inSmartMode, withDocumentsCommitted) {
        _searchResults.value =
          limitedResults.mapNotNull { internalResult ->
            val virtualFile = findVirtualFile(internalResult.path) ?: return@mapNotNull null

            if (service.getExclusionStatus(virtualFile).isBlocked(context.permissions)) {
              return@mapNotNull null
            }

            val projectRelativeFilePath = projectRelativePath(virtualFile, context.project)
            // The part after the last dot is searched in the text; for example,
            // "com.example.Controller" searches for "Controller".
            val sourceLine = findLineWithSymbol(internalResult.text, symbol.substringAfterLast('.'))

            SearchResult(
              absoluteFilePath = internalResult.path,
              projectRelativePath = projectRelativeFilePath,
              line = internalResult.line ?: -1,
              text = sourceLine,
            )
          }
      }
    }

    // Groups the limited results by content root and then by file path. groupBy keeps the sorted
    // order inside each group.
    private fun prepareResponse(sortedList: List<InternalResult>): String {
      val itemsLimitedByTokens =
        sortedList.takeElementsNotExceedingCharsLimit { it.text.length }

      val limitedResults = itemsLimitedByTokens.take(maxResultsInResponse)

      val results =
        limitedResults
          .groupBy { it.contentRootPath }
          .mapValues { (_, itemsUnderRoot) ->
            itemsUnderRoot
              .groupBy { it.path }
              .map { (path, items) ->
                FindDeclarationToolResult(
                  path,
                  items.map {
                    FindDeclarationToolResult.ResultInPath(
                      it.line,
                      it.fullyQualifiedName,
                      it.text,
                      it.type,
                    )
                  },
                )
              }
          }

      // The file is written only when limiting dropped something. It then holds every sorted
      // result, not just the overflow; for example, 120 results with 50 shown writes 120 lines.
      val resultsFile =
        if (sortedList.size > limitedResults.size) {
          writePlainTextV1(
            context.sessionStorage,
            "find_declaration",
            sortedList.map { formatForStorage(it) },
          )
        } else null

      // Receives the total result count and the optional file path together with the grouped
      // results.
      return formatSearchResults(
        context.project,
        results,
        maxResultsInResponse,
        sortedList.size,
        resultsFile,
      )
    }

    // Produces lines such as "com.example.Controller (class): /path/Controller.kt: 5: class
    // Controller". The parenthesised type is omitted when it is null, and a null line is printed
    // as "null".
    private fun formatForStorage(internalResult: InternalResult) =
      "${internalResult.fullyQualifiedName}${internalResult.type?.let { " ($it)" } ?: ""}:" +
        " ${internalResult.path}: ${internalResult.line}: ${internalResult.text}"

    // The match is case-sensitive. For the text "@Ann\nfun foo() {}" and the name "foo", the match
    // lies on the second line, so "fun foo() {}" is returned. With no match, the trimmed first
    // line is returned.
    private fun findLineWithSymbol(text: String, symbolName: String): String {
      val index = text.indexOf(symbolName)
      if (index == -1) return text.substringBefore('\n').trim()

      val lineStart = text.lastIndexOf('\n', index).let { if (it == -1) 0 else it + 1 }
      val lineEnd = text.indexOf('\n', index).let { if (it == -1) text.length else it }
      return text.substring(lineStart, lineEnd).trim()
    }

    // Keeps at most the first 30 lines. A 50-line text returns its first 30 lines, each with its
    // newline, followed by the marker. A text with fewer than 30 newlines, or one that ends right
    // after its 30th newline, is returned whole.
    private fun truncateText(text: String): String {
      var pos = 0
      for (i in 0 until 30) {
        val nextPos = text.indexOf('\n', pos)
        if (nextPos == -1) return text
        pos = nextPos + 1
      }
      if (pos < text.length) {
        return text.substring(0, pos) + "...truncated..."
      }
      return text
    }

    // The navigation element supplies the file, line, text and type, while the qualified name
    // comes from the element as passed in. A null aiExcludeService skips the exclusion check. A
    // blocked file still reports its path, name and type, but no line or text.
    fun toResult(
      element: PsiElement,
      context: ToolContext,
      aiExcludeService: AiExcludeService? = null,
    ): FindDeclarationToolResult {
      val declaration = element.navigationElement ?: element
      val declarationFile = declaration.containingFile?.viewProvider?.virtualFile
      val (line, text) =
        when {
          declarationFile == null -> null to "<unknown>"
          aiExcludeService
            ?.getExclusionStatus(declarationFile)
            ?.isBlocked(context.permissions) == true -> null to "<blocked_by_aiexclude>"
          else ->
            declaration.lineNumber() to (declaration.text?.let { truncateText(it) } ?: "<unknown>")
        }

      val fqName = QualifiedNameProviderUtil.getQualifiedName(element) ?: "<unknown>"
      val type = guessType(declaration)

      val path = declarationFile?.path ?: "<unknown>"

      return FindDeclarationToolResult(
        path,
        listOf(FindDeclarationToolResult.ResultInPath(line, fqName, text, type)),
      )
    }
  }

  // contentRootPath is marked Transient, so it is left out of serialized form and is used only to
  // group the reply.
  @Serializable
  data class InternalResult(
    val path: String,
    val line: Int?,
    val fullyQualifiedName: String,
    val text: String,
    val type: String?,
    @Transient val contentRootPath: String? = null,
  )
}
