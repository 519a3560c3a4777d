/*
 * Resolves a symbol name, optionally narrowed by a context file and snippet, to declarations in
 * the IDE project, then gathers the references to them and returns a ranked, grouped text report.
 * The handler works in stages. Declarations and usage targets are resolved in smart-mode read
 * actions. A producer coroutine fans each declaration and its related targets out into searches
 * that push PSI elements into a channel. Sixteen workers turn those elements into classified,
 * filtered usages, and a collector stops everything once the result cap is reached. The sorted
 * usages feed both a clickable result list, exposed as a state flow, and the text response, which
 * writes the full list to a session file when the response is truncated.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.intellij.find.findUsages.FindUsagesManager
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageTargetUtil
import com.intellij.usages.impl.rules.UsageType
import com.intellij.usages.impl.rules.UsageTypeProvider
import com.intellij.usages.impl.rules.UsageTypeProviderEx
import com.intellij.util.Processor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.text.matching.MatchingMode
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.jetbrains.annotations.Nls

/**
 * The overflow file format promised here must stay in step with the line format built in
 * prepareResponse, which writes type, file, line and text separated by colons.
 */
@ToolDescription(
  summary =
    "Finds all references and declarations of a symbol (class, method, variable, or Android" +
      " resource) across the entire project using semantic analysis",
  instructions =
    "Unlike text-based searches (grep), this tool understands symbol relationships. For example, " +
      "searching for a string resource ID will return both its code usages (R.string.name) and " +
      "its declarations across all translation files (strings.xml, values-es/strings.xml, etc.). " +
      "This tool supports surrounding context options similar to grep's -A, -B, and -C " +
      "(maximum 20 lines).\n\nIf the search results exceed the response limit, " +
      "the tool dumps all overflowed results into a plain text file, and specifies the " +
      "file's absolute path in the response. Since each line in this plain text file represents " +
      "exactly one search result, you can read the file in specific line ranges to implement " +
      "pagination.\n\nThe plain text file output format:\n" +
      "<type>: <file_path>: <line>: <matched_text>\n" +
      "Example:\n" +
      "CLASS_NEW_OPERATOR: /path/to/src/MainActivity.kt: 15: val controller = Controller()\n\n" +
      "IMPORTANT: This tool understands semantic relationships. If a search for a simple name " +
      "returns too many results, do not try to add parentheses or parameters. Instead, use the " +
      "Fully Qualified Name (FQN) to narrow the search to a specific package or class.\n\n" +
      "General tip: use this tool before editing any declaration names or type signatures, " +
      "as the usages may need to be edited first. If you still cannot resolve the exact symbol, " +
      "provide `contextFile` and `contextSnippet`.",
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
      "find_usages(symbol = \"MyClass\", exclude = \"**/{test,resources}/**\")"
    ]
)
@ToolResult(description =
  "A formatted plain text string for results grouped by the usage type (e.g., 'Method call', 'Field access') and further categorized by semantic root (Project source, Gradle, Android SDK) where each entry includes the file path and a list of matched lines in that file."
)
/**
 * The file system and both limits are forwarded unchanged to every Handler, so callers can
 * substitute them without touching the search code.
 */
class FindUsagesToolV1(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
  private val maxResultsInResponse: Int = MAX_SEARCH_RESULTS_IN_RESPONSE,
) : Tool<FindUsagesToolV1.Args> {

  // Every field except symbol has a default, so an omitted argument means empty strings, type
  // "all" and zero context lines, and each of those disables the matching filter.
  @Serializable
  data class Args(
    @ToolArgument(
      description =
        "The name of the declaration to find (e.g., \"MyClass\") or its Fully Qualified Name (e.g., \"com.package.MyClass#myMethod\"). " +
          "CRITICAL RULES about symbol:\n" +
          "  1. NO SIGNATURES: Do NOT include parentheses, parameter lists, or types. (Use \"song\", NOT \"song(String?)\").\n" +
          "  2. SEPARATOR FOR MEMBERS: Use '#' as the separator between class and member variables or functions (e.g., \"com.metrolist.music.db.DatabaseDao#song\").\n" +
          "  3. USE FQN FOR PRECISION: If a symbol name is common, provide the Fully Qualified Name to avoid irrelevant results.\n" +
          "  4. CASE INSENSITIVE: Search is case-insensitive.",
    ) val symbol: String,
    @ToolArgument(
      description =
        "An optional small snippet of surrounding text to help identify a specific declaration within a file"
    ) val contextSnippet: String = "",
    @ToolArgument(
      description =
        "Optional absolute path of the file in which the declaration resides; without this, search everywhere"
    ) val contextFile: String = "",
    @ToolArgument(
      description =
        "Optional type of usages to find: \"new\" for instance creation, \"call\" for function calls, \"read\" or \"write\" for value access, or \"declaration\" for declarations, or \"all\" (the default)."
    ) val type: String = "all",
    @ToolArgument(
      description = "Optional pattern to filter usage results. If this argument is provided, it will return only the results containing the string patterns."
    ) val filter: String = "",
    @ToolArgument(
      description = "Optional glob-like pattern to filter search results by file path (e.g., \"**/test/**\")."
    ) val include: String = "",
    @ToolArgument(
      description = "Optional glob-like pattern to filter out search results by file path (e.g., \"**/test/**\")."
    ) val exclude: String = "",
    @ToolArgument(
      description = "Optional num lines of trailing context after each match. Corresponds to grep's -A option. The maximum is 20."
    ) val after: Int = 0,
    @ToolArgument(
      description = "Optional num lines of leading context before each match. Corresponds to grep's -B option. The maximum is 20."
    ) val before: Int = 0,
    @ToolArgument(
      description = "Optional num lines of leading and trailing context. Corresponds to grep's -C option. The maximum is 20."
    ) val context: Int = 0,
  )

  // Holds the state for one tool invocation; createHandler builds a fresh instance per call, so
  // the result flow belongs to that call only.
  class Handler(
    val context: ToolContext,
    private val fileSystem: VirtualFileSystem,
    val args: Args,
    private val maxResults: Int,
    private val maxResultsInResponse: Int,
  ) : SearchCodebaseToolHandler {
    // The same sanitizer is applied in the display texts, so the label shown to the user names the
    // term that is actually searched.
    private val symbol = sanitizeSymbol(args.symbol)
    // Unknown strings, as well as "call" and "all", map to an empty list, which processUsage
    // treats as no restriction; "call" is narrowed separately through isCall.
    private val usageTypes = args.type.toUsageTypes()
    // Both constraints go to every constrainedReadAction in this class, so each read runs only
    // outside indexing and with pending document edits committed.
    internal val inSmartMode = ReadConstraint.inSmartMode(context.project)
    internal val withDocumentsCommitted = ReadConstraint.withDocumentsCommitted(context.project)

    override val terms = listOf(symbol)
    // Starts empty and is replaced once, in updateSearchResults, after the search has finished.
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()
    // Navigates by the absolute path and line, not by the project-relative path that is displayed.
    override val onResultClick: (SearchResult) -> Unit = { result ->
      navigateToPath(context.project, result.absoluteFilePath, result.line)
    }

    // Only SymbolResolutionException becomes an error response here; any other exception
    // propagates to the caller.
    override suspend fun handle(): Response {
      return try {
        val (declarations, targets) = findDeclarationsAndTargets()

        if (declarations.isEmpty()) {
          return Response.error(
            "symbol ${args.symbol} not found",
            Response.ToolExecutionStatus.ERROR_OCCURRED,
          )
        }
        // Ranking first puts writes and constructor calls ahead of reads, imports, comments and
        // library hits. File, line and text break ties, so the order is deterministic even though
        // workers deliver usages in arbitrary order.
        val usages = searchUsages(declarations, targets).sortedWith(
          compareBy({ it.rank }, { it.file }, { it.line }, { it.text })
        )

        // Both outputs apply the same character limit and count cap to this list, so the result
        // panel and the text response show the same prefix.
        updateSearchResults(usages)
        val formatted = prepareResponse(usages)
        Response.success(formatted)
      } catch (e: SymbolResolutionException) {
        Response.error(e.reason, Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
    }

    // The usage targets are later handed to UsageTypeProviderEx, letting providers classify each
    // reference relative to what was searched.
    private suspend fun findDeclarationsAndTargets(): Pair<List<SymbolSearchResult>, Array<UsageTarget>> {
      val declarations = constrainedReadAction(inSmartMode, withDocumentsCommitted) {
        findTargetDeclarations()
      }
      val targets = constrainedReadAction(inSmartMode, withDocumentsCommitted) {
        // A single declaration may yield several usage targets, hence the flatMap.
        declarations.flatMap { UsageTargetUtil.findUsageTargets(it.element).toList() }.toTypedArray()
      }
      return declarations to targets
    }

    // Searches produce raw elements, workers classify them, and this coroutine collects the
    // results. The coroutineScope returns only after all children have finished or been cancelled.
    private suspend fun searchUsages(
      declarations: List<SymbolSearchResult>,
      targets: Array<UsageTarget>
    ): List<InternalUsage> = coroutineScope {
      // Both channels are unbounded, so trySend fails only after a channel is closed, never for
      // lack of capacity.
      val elementChannel = Channel<PsiElement>(Channel.UNLIMITED)
      val usageChannel = Channel<InternalUsage>(Channel.UNLIMITED)
      // Caps concurrent per-target searches at 16; further targets suspend until a permit frees.
      val semaphore = Semaphore(16)
      val usages = ArrayList<InternalUsage>()

      // Per-target searches are launched as children of this job, so it completes only when every
      // search has ended.
      val searcherJob = launch {
        for (declaration in declarations) {
          searchPerDeclaration(this, declaration, elementChannel, semaphore)
        }
      }
      // Closing here ends the workers' for-loops once all searches are done; without it the
      // workers would wait forever.
      searcherJob.invokeOnCompletion { elementChannel.close() }

      // Decremented in finally, so the count reaches zero even when workers are cancelled.
      val activeWorkers = AtomicInteger(16)
      repeat(16) {
        launch {
          try {
            for (element in elementChannel) {
              // Each element gets its own short read action rather than one lock held across the
              // whole stream.
              val usage = constrainedReadAction(inSmartMode, withDocumentsCommitted) { processUsage(element, targets) }
              if (usage != null) usageChannel.send(usage)
            }
          } finally {
            // The last worker to finish closes the usage channel so that the collection below ends
            if (activeWorkers.decrementAndGet() == 0) usageChannel.close()
          }
        }
      }

      // Ends when the last worker closes the channel or when maxResults is hit. With maxResults 3,
      // the third usage triggers cancelChildren, and the search processors see the inactive scope
      // and return false.
      for (usage in usageChannel) {
        usages.add(usage)
        if (usages.size >= maxResults) {
          coroutineContext.cancelChildren()
          break
        }
      }
      usages.toList()
    }

    // Searches the declaration itself plus any related targets from SearchTargetResolver; distinct
    // prevents a target equal to the declaration from being searched twice. It only launches the
    // searches into scope and returns without waiting for them.
    internal suspend fun searchPerDeclaration(scope: CoroutineScope, symbolSearchResult: SymbolSearchResult, elementChannel: Channel<PsiElement>, semaphore: Semaphore) {
      val declaration = symbolSearchResult.element
      val searchTargets = constrainedReadAction(inSmartMode, withDocumentsCommitted) {
        SearchTargetResolver.resolveSearchTargets(declaration) ?: emptyList()
      }
      val allTargets = (listOf(declaration) + searchTargets).distinct()

      for (searchTarget in allTargets) {
        scope.launch {
          semaphore.withPermit {
            searchPerTarget(scope, searchTarget, symbolSearchResult.strategy, elementChannel)
          }
        }
      }
    }

    // A non-null strategy selects the Find Usages handler path. A null strategy, or a null
    // handler, falls back to a plain ReferencesSearch on the target.
    internal suspend fun searchPerTarget(scope: CoroutineScope, searchTarget: PsiElement, strategy: QualifiedNameSearchStrategy.SearchStrategy?, elementChannel: Channel<PsiElement>) {
      val findUsagesManager = FindUsagesManager(context.project)
      val handler = (strategy != null).takeIf { it }?.let {
        constrainedReadAction(inSmartMode, withDocumentsCommitted) { findUsagesManager.getFindUsagesHandler(searchTarget, false) }
      }

      if (handler != null) {
        val options = constrainedReadAction(inSmartMode, withDocumentsCommitted) { handler.getFindUsagesOptions(null) }
        // Returning false stops the search. That happens when the project is disposed, the scope
        // is cancelled or the channel is closed; usages without an element are skipped and the
        // search continues.
        val processor = Processor<UsageInfo> { usageInfo ->
          val element = usageInfo.element
          when {
            context.project.isDisposed || !scope.isActive -> false
            element == null -> true
            else -> elementChannel.trySend(element).isSuccess
          }
        }

        // Primary elements are searched before secondary ones, each set in its own read action,
        // with the same processor and options.
        constrainedReadAction(inSmartMode, withDocumentsCommitted) {
          handler.primaryElements.forEach { handler.processElementUsages(it, processor, options) }
        }
        constrainedReadAction(inSmartMode, withDocumentsCommitted) {
          handler.secondaryElements.forEach { handler.processElementUsages(it, processor, options) }
        }
      } else {
        constrainedReadAction(inSmartMode, withDocumentsCommitted) {
          // Same stop rules as the handler processor, applied to each reference's element.
          ReferencesSearch.search(searchTarget).forEach(Processor<PsiReference> { usage ->
            when {
              context.project.isDisposed || !scope.isActive -> false
              else -> elementChannel.trySend(usage.element).isSuccess
            }
          })
        }
      }
    }

    // Truncates by total text length first, then by count, so a few very long lines can shrink the
    // list below maxResultsInResponse.
    private fun updateSearchResults(sortedList: List<InternalUsage>) {
      _searchResults.value = sortedList
        .takeElementsNotExceedingCharsLimit { it.text.length }
        .take(maxResultsInResponse)
        .map { internalUsage ->
          val virtualFile = fileSystem.findFileByPath(internalUsage.file)
          // Falls back to the absolute path when the file cannot be found or has no
          // project-relative path.
          val projectRelativePath = virtualFile?.projectRelativePath(context.project) ?: internalUsage.file
          SearchResult(
            absoluteFilePath = internalUsage.file,
            projectRelativePath = projectRelativePath,
            line = internalUsage.line,
            text = internalUsage.text,
          )
        }
    }

    private fun prepareResponse(sortedList: List<InternalUsage>): String {
      val actualResults = sortedList.takeElementsNotExceedingCharsLimit { it.text.length }.take(maxResultsInResponse)

      // The file gets every sorted usage, shown ones included. For example, with 250 usages of
      // which 100 fit, it has 250 lines and the header says "There are 250 results" and "Here are
      // the first 100 results".
      val resultsFile = if (sortedList.size > actualResults.size) {
        writePlainTextV1(
          context.sessionStorage,
          "find_usages",
          sortedList.map { "${it.type}: ${it.file}: ${it.line}: ${it.text}" },
        )
      } else {
        null
      }

      // Groups by usage type, then by content root, then by file. Each type group remembers its
      // lowest rank to order the sections.
      val results = actualResults
        .groupBy { it.type }
        .map { (type, usages) ->
          val minRank = usages.minOf { it.rank }
          // A null content root (a file outside the project's roots) forms its own group.
          val usageResults = usages
            .groupBy { it.contentRootPath }
            .mapValues { (_, usagesUnderRoot) ->
              usagesUnderRoot.groupBy { it.file }.map { (path, items) ->
                Usage(path, items.map { Usage.UsageInFile(it.text, it.line) })
              }
            }
          Triple(type, minRank, usageResults)
        }

      return buildString {
        if (sortedList.size > actualResults.size) {
          append("There are ${sortedList.size} results. ")
          if (resultsFile != null) {
            append("You can obtain the full list by reading this file:\n$resultsFile\n")
          }
          append("Here are the first ${actualResults.size} results:\n\n")
        }
        // sortedBy is stable, and the list is already in rank order, so types that share a minimum
        // rank keep their first-appearance order.
        results.sortedBy { it.second }.forEach { (type, _, usageResults) ->
          append("### $type\n\n")
          append(formatResultsBySemanticRoot(context.project, usageResults))
          append("\n\n")
        }
      }.trim()
    }

    // Must run under the read lock; resolution is strict (no lazy resolution) and capped at
    // maxResults candidate declarations.
    @RequiresReadLock
    fun findTargetDeclarations(): List<SymbolSearchResult> {
      return DeclarationResolver.resolve(
        project = context.project,
        symbol = symbol,
        contextSnippet = args.contextSnippet,
        contextFile = args.contextFile,
        fileSystem = fileSystem,
        permissions = context.permissions,
        maxResults = maxResults,
        allowLazyResolution = false,
      )
    }

    // Returns null to drop an element. Cheap type checks run before file lookups, exclusion checks
    // and line extraction.
    @RequiresReadLock
    internal fun processUsage(element: PsiElement, targets: Array<UsageTarget>): InternalUsage? {
      // For "call", non-call types are dropped here; usageTypes is empty for "call", so the next
      // check lets the rest through.
      val usageType = getUsageType(element, targets).takeIf { args.type != "call" || isCall(it) } ?: return null
      if (usageTypes.isNotEmpty() && !usageTypes.contains(usageType)) return null

      // Filters in metadata level
      val file = element.containingFile ?: return null
      // Elements with no containing file or virtual file cannot be reported and are dropped.
      val virtualFile = file.viewProvider?.virtualFile ?: return null

      // Files blocked for the current permissions are dropped before any of their text is read.
      if (AiExcludeService.getInstance(context.project)
          .getExclusionStatus(virtualFile).isBlocked(context.permissions)
      ) {
        return null
      }

      // Include must match and exclude must not; when both are given, both apply.
      if (args.include.isNotEmpty() && !matchesPattern(context.project, virtualFile, args.include)) {
        return null
      }
      if (args.exclude.isNotEmpty() && matchesPattern(context.project, virtualFile, args.exclude)) {
        return null
      }

      val filePath = virtualFile.path
      // Falls back to DEFAULT_LINE_AND_TEXT when no line can be extracted for the element.
      val (line, source) = element.lineWithSource(
        context = args.context, before = args.before, after = args.after
      ) ?: DEFAULT_LINE_AND_TEXT

      // Filters in content level (rather than metadata)
      if (args.filter.isNotEmpty()) {
        val p = sanitize(args.filter)
        // The wildcards let the pattern match anywhere in the extracted text, ignoring case.
        val matcher = NameUtil.buildMatcher("*$p*", MatchingMode.IGNORE_CASE)
        if (!matcher.matches(source)) {
          return null
        }
      }

      // A READ (rank 4) in a jar becomes 2004, behind every project usage (at most 1000). Because
      // of the else-if, a compiled element inside a jar gets only the 2000.
      var rank = getRank(usageType)
      if (filePath.contains(".jar!")) rank += 2000
      else if (element is PsiCompiledElement) rank += 4000

      // Library and other non-content files have no content root here and give null.
      val contentRoot = ProjectFileIndex.getInstance(context.project).getContentRootForFile(virtualFile)

      // The type is stored as its string form, which becomes the section heading and the
      // overflow-file prefix.
      return InternalUsage(usageType.toString(), filePath, line, source.trim(), rank, contentRoot?.path)
    }

    // Comment usages are detected first; the extension providers are then tried in order, and the
    // first non-null answer wins.
    @RequiresReadLock
    private fun getUsageType(element: PsiElement, targets: Array<UsageTarget>): UsageType {
      if (PsiTreeUtil.getParentOfType(element, PsiComment::class.java, false) != null) return UsageType.COMMENT_USAGE

      for (provider in UsageTypeProvider.EP_NAME.extensionList) {
        (if (provider is UsageTypeProviderEx) provider.getUsageType(element, targets) else provider.getUsageType(element))?.let { return it }
      }
      return UsageType.UNCLASSIFIED
    }

    fun String.toUsageTypes(): List<UsageType> = when (this) {
      "new" -> listOf(UsageType.CLASS_NEW_OPERATOR, UsageType.CLASS_NEW_ARRAY, UsageType.CLASS_ANONYMOUS_NEW_OPERATOR)
      "declaration" -> listOf(UsageType.CLASS_FIELD_DECLARATION, UsageType.CLASS_LOCAL_VAR_DECLARATION, UsageType.CLASS_METHOD_PARAMETER_DECLARATION)
      "read" -> listOf(UsageType.READ)
      "write" -> listOf(UsageType.WRITE)
      "call" -> emptyList()
      "all" -> emptyList()
      else -> emptyList()
    }

    // UNCLASSIFIED counts as a call, so a "call" search keeps usages that no provider could
    // classify; the other checks match type names.
    private fun isCall(usageType: UsageType): Boolean =
      usageType == UsageType.UNCLASSIFIED ||
      usageType.toString().contains("call", ignoreCase = true) ||
                                                                                                     usageType.toString().contains("recursion", ignoreCase = true) ||
                                                                                                     usageType.toString().contains("delegate", ignoreCase = true) ||
                                                                                                     usageType == UsageType.CLASS_STATIC_MEMBER_ACCESS

    // Lower ranks sort earlier. isCall is checked last, so types with fixed ranks, such as
    // UNCLASSIFIED at 1000, keep them; another type named with "call" gets 5, and anything else
    // gets 50.
    private fun getRank(usageType: UsageType) = when {
      usageType == UsageType.WRITE -> 1
      usageType == UsageType.CLASS_NEW_OPERATOR || usageType == UsageType.CLASS_NEW_ARRAY || usageType == UsageType.CLASS_ANONYMOUS_NEW_OPERATOR -> 2
      usageType == UsageType.CLASS_FIELD_DECLARATION || usageType == UsageType.CLASS_LOCAL_VAR_DECLARATION || usageType == UsageType.CLASS_METHOD_PARAMETER_DECLARATION -> 3
      usageType == UsageType.READ -> 4
      usageType == UsageType.CLASS_STATIC_MEMBER_ACCESS || usageType == UsageType.RECURSION || usageType == UsageType.DELEGATE_TO_SUPER || usageType == UsageType.DELEGATE_TO_ANOTHER_INSTANCE -> 5
      usageType == UsageType.PATTERN || usageType == UsageType.CLASS_INSTANCE_OF || usageType == UsageType.CLASS_CAST_TO -> 10
      usageType == UsageType.ANNOTATION -> 20
      usageType == UsageType.CLASS_IMPORT -> 100
      usageType == UsageType.LITERAL_USAGE -> 150
      usageType == UsageType.COMMENT_USAGE -> 200
      usageType == UsageType.UNCLASSIFIED -> 1000
      isCall(usageType) -> 5
      else -> 50
    }
  }

  // Only type, file, line and text are serialized; rank and the content root are transient and
  // take their defaults when deserialized.
  @Serializable
  data class InternalUsage(
    val type: String,
    val file: String,
    val line: Int,
    val text: String,
    @Transient val rank: Int = 1000,
    @Transient val contentRootPath: String? = null,
  )

  @Serializable
  data class Usage(override var path: String, override val results: List<UsageInFile>) : SearchToolResult<Usage.UsageInFile> {
    @Serializable data class UsageInFile(val text: String, val line: Int)
    override fun formatAllResults(indentation: String) = buildString {
      results.forEach { it -> "line ${it.line}: ${it.text}".trim().prependIndent(indentation).also { appendLine(it) } }
    }
  }

  // The same name prefixes overflow files in prepareResponse and appears in the description's
  // examples.
  override val name = "find_usages"
  override val icon = BasicToolIcon.SEARCH

  @Nls
  override fun getRunningDisplayText(args: Args): String = AgentsCoreBundle.message("sml.studiobot.agent.tool.findUsages.running", sanitizeSymbol(args.symbol))
  @Nls
  override fun getCompletedDisplayText(args: Args): String = AgentsCoreBundle.message("sml.studiobot.agent.tool.findUsages.completed", sanitizeSymbol(args.symbol))

  // Builds a new handler per call, passing this tool's file system and limits through.
  override fun createHandler(context: ToolContext, args: Args): SearchCodebaseToolHandler = Handler(context, fileSystem, args, maxResults, maxResultsInResponse)
}
