/*
 * Resolves a symbol to its declarations and turns each one into a sorted, size-limited result for
 * an agent tool step. run first resolves declarations in one read action that waits for smart mode
 * and committed documents, and keeps them as smart pointers. processDeclarations then sends them
 * through a channel to up to 16 worker coroutines, and each worker converts one element in its own
 * read action. Results build up in a concurrent queue until maxResults is reached, while a monitor
 * job republishes the sorted partial list to the step payload. The final list is sorted, trimmed
 * for the response, and written in full to session storage when trimming drops entries.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Handles the execution logic for the [FindDeclarationTool].
 *
 * This class is responsible for resolving symbols to their declarations and returning
 * the definition snippet (e.g., class definition or method body) to the agent.
 */
internal class FindDeclarationToolHandler(
  private val context: ToolContext,
  private val args: FindDeclarationArgs,
  private val fileSystem: VirtualFileSystem,
  private val maxResults: Int,
  private val maxResultsInResponse: Int,
) : ToolHandler {

  /**
   * The sanitized symbol is used only for resolution. updatePayload still reads the raw
   * args.symbol.
   */
  private val symbol = sanitizeSymbol(args.symbol)
  /**
   * These two constraints are shared by every read action here, so each block runs only once
   * indexing is done and documents are committed.
   */
  private val inSmartMode = ReadConstraint.inSmartMode(context.project)
  private val withDocumentsCommitted = ReadConstraint.withDocumentsCommitted(context.project)
  /**
   * Results are ordered by path, then line, then type. compareBy puts null before non-null, so a
   * result with no line sorts first within its file.
   */
  private val comparator =
    compareBy(FindDeclarationTool.InternalResult::path, { it.line }, { it.type })

  /**
   * The payload is set from args alone first, so the step shows the request before any result
   * exists. A SymbolResolutionException becomes an error response, and its isAiExclude flag
   * selects the blocked status.
   */
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(FindDeclarationPayload(args))
    try {
      val declarations = findDeclarations()

      if (declarations.isEmpty()) {
        step.setResponse(Response.success("No matches found"))
        return
      }

      val resultsAccumulator = ConcurrentLinkedQueue<FindDeclarationTool.InternalResult>()
      processDeclarations(step, declarations, resultsAccumulator)

      // Queue order depends on which worker finishes first, so sorting here makes the output
      // deterministic.
      val finalSortedList = resultsAccumulator.toList().sortedWith(comparator)

      // This runs after processDeclarations has cancelled the monitor, so the full final list
      // replaces any partial payload.
      updatePayload(step, finalSortedList)
      val formatted = prepareResponse(step, finalSortedList)
      step.setResponse(Response.success(formatted))
    } catch (e: SymbolResolutionException) {
      step.setResponse(
        Response.error(
          e.reason,
          if (e.isAiExclude) ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
          else ToolExecutionStatus.ERROR_OCCURRED,
        )
      )
    }
  }

  /**
   * Returns smart pointers rather than elements because the elements are used again in later,
   * separate read actions, where the workers dereference the pointers.
   */
  private suspend fun findDeclarations(): List<SmartPsiElementPointer<PsiElement>> {
    return constrainedReadAction(inSmartMode, withDocumentsCommitted) {
      val declarationElements =
        DeclarationResolver.resolve(
          context.project,
          symbol,
          args.contextSnippet,
          args.contextFile,
          fileSystem,
          context.permissionChecker,
          allowCrossRepo = true,
          include = args.include,
          exclude = args.exclude,
          maxResults,
          allowNonProjectDeclarations = true,
        )

      val sp = SmartPointerManager.getInstance(context.project)
      declarationElements
        .flatMap { result ->
          val element = result.element
          // One resolver hit can expand into several declarations. A null expansion keeps the hit
          // itself, and distinct drops duplicates when two hits expand to the same declaration.
          SearchTargetResolver.resolveDeclarations(element) ?: listOf(element)
        }
        .distinct()
        .map { sp.createSmartPsiElementPointer(it) }
    }
  }

  private suspend fun processDeclarations(
    step: MutableToolCallStep,
    declarations: List<SmartPsiElementPointer<PsiElement>>,
    resultsAccumulator: ConcurrentLinkedQueue<FindDeclarationTool.InternalResult>,
  ) {
    val aiExcludeService = AiExcludeService.getInstance(context.project)
    // Both channels are effectively unbounded, so send never suspends and the sender finishes
    // quickly.
    val declarationsChannel = Channel<SmartPsiElementPointer<PsiElement>>(capacity = Int.MAX_VALUE)
    val resultsChannel =
      Channel<FindDeclarationTool.InternalResult>(capacity = Channel.UNLIMITED)

    val sender =
      context.scope.launch {
        for (element in declarations) {
          declarationsChannel.send(element)
        }
      }

    // Closing also happens if the sender is cancelled, which ends every worker's for loop instead
    // of leaving it waiting.
    sender.invokeOnCompletion { declarationsChannel.close() }

    // run has already returned on an empty list, so there is at least one worker here. For
    // example, 5 declarations start 5 workers, and 40 declarations start 16.
    val numWorkers = minOf(16, declarations.size)
    // Only the last worker to finish closes resultsChannel. Closing it earlier would lose results
    // from slower workers, and never closing it would leave the collecting loop suspended.
    val activeWorkers = AtomicInteger(numWorkers)
    val workers =
      List(numWorkers) {
        context.scope.launch {
          try {
            for (ep in declarationsChannel) {
              val internalResult: FindDeclarationTool.InternalResult? =
                constrainedReadAction(inSmartMode, withDocumentsCommitted) {
                  // If the pointed-to element no longer exists, the pointer yields null and the
                  // declaration is skipped.
                  val decl = ep.element ?: return@constrainedReadAction null
                  val result = decl.toResult(context, aiExcludeService)
                  val file =
                    (decl.navigationElement?.containingFile?.virtualFile
                      ?: decl.containingFile?.virtualFile)
                  // The file comes from the navigation element when it has one, matching the
                  // element whose text toResult reports.
                  val contentRootPath = file?.let { context.project.getRepositoryPath(it) }

                  // single() relies on toResult always building exactly one ResultInPath.
                  val resultInPath = result.results.single()
                  FindDeclarationTool.InternalResult(
                    path = result.path,
                    line = resultInPath.line,
                    fullyQualifiedName = resultInPath.fullyQualifiedName,
                    text = resultInPath.text,
                    type = resultInPath.type,
                    contentRootPath = contentRootPath,
                  )
                }

              if (internalResult != null) {
                resultsChannel.send(internalResult)
              }
            }
          } finally {
            // The decrement sits in finally, so a cancelled or failing worker still counts down.
            if (activeWorkers.decrementAndGet() == 0) {
              resultsChannel.close()
            }
          }
        }
      }

    val monitorJob =
      context.scope.createMonitorJob {
        val sortedList = resultsAccumulator.toList().sortedWith(comparator)
        updatePayload(step, sortedList)
      }

    try {
      // Collection stops when all workers are done or when the queue reaches maxResults. With
      // maxResults 50, the loop breaks right after the 50th add.
      for (result in resultsChannel) {
        resultsAccumulator.add(result)
        if (resultsAccumulator.size >= maxResults) break
      }
    } finally {
      // Cancelling after the limit is reached stops unsent and unconverted declarations from doing
      // further read actions.
      sender.cancel()
      workers.forEach { it.cancel() }
      monitorJob?.cancel()
    }
  }

  private suspend fun updatePayload(
    step: MutableToolCallStep,
    sortedList: List<FindDeclarationTool.InternalResult>,
  ) {
    // Entries are first cut to a total character budget of their texts, then to at most
    // maxResultsInResponse entries.
    val limitedResults =
      sortedList.takeElementsNotExceedingCharsLimit { it.text.length }.take(maxResultsInResponse)

    val aiExcludeService = AiExcludeService.getInstance(context.project)
    val searchResults =
      constrainedReadAction(inSmartMode, withDocumentsCommitted) {
        limitedResults.mapNotNull { internalResult ->
          val file = findVirtualFile(internalResult.path) ?: return@mapNotNull null
          val status = aiExcludeService.getExclusionStatus(file)
          if (status.isBlocked(context.permissionChecker)) return@mapNotNull null

          val projectRelativeFilePath = file.projectRelativePath(context.project)
          val sourceLine =
            findLineWithSymbol(internalResult.text, args.symbol.substringAfterLast('.'))

          SearchResult(
            absoluteFilePath = internalResult.path,
            projectRelativePath = projectRelativeFilePath,
            line = internalResult.line ?: -1,
            text = sourceLine,
          )
        }
      }
    step.updatePayload(FindDeclarationPayload(args, searchResults))
  }

  private fun prepareResponse(
    step: MutableToolCallStep,
    sortedList: List<FindDeclarationTool.InternalResult>,
  ): String {
    val limitedByChars =
      sortedList.takeElementsNotExceedingCharsLimit { it.text.length }.take(maxResultsInResponse)

    // Results are grouped first by repository root, which may be null, and then by file path,
    // keeping the sorted order inside each group.
    val results =
      limitedByChars.groupBy { it.contentRootPath }.mapValues { (_, itemsUnderRoot) ->
        itemsUnderRoot.groupBy { it.path }.map { (path, items) ->
          FindDeclarationToolResult(
            path = path,
            results =
              items.map {
                FindDeclarationToolResult.ResultInPath(it.line, it.fullyQualifiedName, it.text, it.type)
              },
          )
        }
      }

    // The full list is stored only when trimming dropped entries, and its handle is passed so the
    // response can point to the rest.
    val resultsFile =
      if (sortedList.size > limitedByChars.size) {
        writePlainText(context.sessionStorage, step, sortedList.map { formatForStorage(it) })
      } else {
        null
      }

    return formatSearchResults(
      context.project,
      results,
      maxResultsInResponse,
      sortedList.size,
      resultsFile,
    )
  }

  /**
   * Produces lines such as "pkg.Foo (T): /src/Foo.kt: 12: class Foo", where "(T)" is omitted when
   * type is null and a null line prints as "null".
   */
  private fun formatForStorage(internalResult: FindDeclarationTool.InternalResult): String {
    val typeString = internalResult.type?.let { " ($it)" } ?: ""
    return "${internalResult.fullyQualifiedName}$typeString: ${internalResult.path}: ${internalResult.line}: ${internalResult.text}"
  }

  private fun findLineWithSymbol(text: String, symbolName: String): String {
    val index = text.indexOf(symbolName)
    if (index == -1) return text.substringBefore('\n').trim()

    val lineStart = text.lastIndexOf('\n', index).let { if (it == -1) 0 else it + 1 }
    val lineEnd = text.indexOf('\n', index).let { if (it == -1) text.length else it }

    return text.substring(lineStart, lineEnd).trim()
  }

  /**
   * Truncates the given text to a maximum of 30 lines.
   *
   * If the text exceeds this limit, it is truncated and a "...truncated..." marker is appended.
   */
  private fun String.truncateText(): String {
    var lines = 0
    var offset = 0
    // After 30 newlines, offset points just past the 30th one. A 31-line text is therefore cut to
    // its first 30 lines, and a text ending right after its 30th newline is returned whole.
    while (lines < 30) {
      val nextNewLineIndex = indexOf('\n', offset)
      if (nextNewLineIndex == -1) {
        return this
      }
      offset = nextNewLineIndex + 1
      lines++
    }
    return if (offset < length) {
      substring(0, offset) + "...truncated..."
    } else {
      this
    }
  }

  /**
   * Converts a PSI element into a [FindDeclarationToolResult].
   *
   * It attempts to find the navigation element (actual declaration) and extracts the text,
   * line number, and type. It also performs permission checks using [AiExcludeService].
   *
   * @param context The tool context (project, scope, etc.).
   * @param aiExcludeService Optional service to check for AI exclude blocks. If provided, and the
   *   file is blocked, the text is replaced with a placeholder.
   */
  internal fun PsiElement.toResult(
    context: ToolContext,
    aiExcludeService: AiExcludeService? = null,
  ): FindDeclarationToolResult {
    // The line number and text come from the navigation element, but the qualified name below is
    // taken from the receiver itself.
    val declaration = this.navigationElement ?: this
    val declarationFile = declaration.containingFile?.viewProvider?.virtualFile

    val text: String
    var line: Int? = null
    if (declarationFile != null) {
      val isBlocked =
        aiExcludeService?.getExclusionStatus(declarationFile)?.let {
          it.isBlocked(context.permissionChecker)
        } ?: false
      // A blocked file leaves line null. With a null line, the comparator sorts the entry ahead of
      // others in the same file, and the payload reports it as -1.
      if (isBlocked) {
        text = "<blocked_by_aiexclude>"
      } else {
        line = declaration.lineNumber()
        text = declaration.text?.truncateText() ?: "<unknown>"
      }
    } else {
      text = "<unknown>"
    }

    val qualifiedName = QualifiedNameProviderUtil.getQualifiedName(this) ?: "<unknown>"
    val type = guessType(declaration)

    return FindDeclarationToolResult(
      path = declarationFile?.path ?: "<unknown>",
      results =
        listOf(
          FindDeclarationToolResult.ResultInPath(
            line = line,
            fullyQualifiedName = qualifiedName,
            text = text,
            type = type,
          )
        ),
    )
  }
}
