package com.android.studio.ml.npa.tools

import com.android.studio.ml.npa.tools.CheckTodosAndFixmesTool.InternalResult
import com.google.aiplugin.agents.tools.search.MAX_TOTAL_CHARS
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.formatSearchResults
import com.google.aiplugin.agents.tools.search.getRepositoryPath
import com.google.aiplugin.agents.tools.search.takeElementsNotExceedingCharsLimit
import com.google.aiplugin.agents.tools.search.writeJsonl
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.projectRelativePath
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.psi.search.PsiTodoSearchHelper
import java.util.concurrent.atomic.AtomicInteger

/**
 * Implementation of CheckTodosAndFixmesTool - analyzes TODO/FIXME comments.
 *
 * This handler searches for TODO comments and various task markers within file contents,
 * returning the matching lines with their file paths and line numbers.
 */
internal class CheckTodosAndFixmesHandler(
  val context: ToolContext,
  val args: CheckTodosAndFixmesArgs,
  val maxResults: Int,
  val maxResultsInResponse: Int,
) : ToolHandler {
  /**
   * The payload is set here with only the arguments, and handle replaces it with one that also
   * carries the search results, so the step shows the request before scanning finishes.
   */
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    val payload = CheckTodosAndFixmesPayload(args = args)
    step.updatePayload(payload)

    val internalResults = handle(step, payload)

    // The sorted results are first cut by the shared helper, which measures each item by its text
    // length, and then cut to at most maxResultsInResponse items.
    val finalResults =
      internalResults.takeElementsNotExceedingCharsLimit { it.text.length }.take(maxResultsInResponse)
    // contentRootPath may be null for files outside a repository, and those files share one group;
    // each file yields one CheckTodosAndFixmesResult whose lines keep the sorted order.
    val results =
      finalResults
        .groupBy { it.contentRootPath }
        .mapValues { (_, resultsInRoot) ->
          resultsInRoot.groupBy { it.file }.map { (path, results) ->
            CheckTodosAndFixmesResult(
              path,
              results.map {
                CheckTodosAndFixmesResult.ResultInPath(text = it.text, line = it.line)
              },
            )
          }
        }

    // The JSONL file is written only when trimming dropped results, and it holds every collected
    // result, not only the dropped ones.
    val fileForMoreResult =
      if (internalResults.size > finalResults.size) {
        writeJsonl(context.sessionStorage, step, internalResults, InternalResult.serializer())
      } else {
        null
      }

    // The shown groups and the full result count are both passed in, so the response can say how
    // many results were left out.
    step.response =
      Response.success(
        formatSearchResults(
          context.project,
          results,
          maxResultsInResponse,
          internalResults.size,
          fileForMoreResult,
        )
      )
  }

  private suspend fun handle(
    toolStep: MutableToolCallStep,
    payload: CheckTodosAndFixmesPayload,
  ): List<InternalResult> {
    // Resolve directory to VirtualFile if specified
    val resolvedDirVf = resolveDirectoryVf(context.project, args.directory)
    // Both lists receive the same items in the same order: internalResults feeds the response and
    // searchResults feeds the payload.
    val internalResults = mutableListOf<InternalResult>()
    val searchResults = mutableListOf<SearchResult>()
    // Filter out files handled by AiExcludeService
    val aiExclude = AiExcludeService.getInstance(context.project)

    val resultCount = AtomicInteger(0)
    val totalChars = AtomicInteger(0)

    // Iterate files with TODO items
    data class RawResult(
      val absolutePath: String,
      val projectRelativePath: String,
      val line: Int,
      val text: String,
      val repoPath: String?,
    )

    val helper = PsiTodoSearchHelper.getInstance(context.project)
    // This read action only collects files; the items are read later, one file per read action,
    // and cancellation is checked between files.
    val psiFilesWithTodo = readAction {
      val result = mutableListOf<VirtualFile>()
      helper.processFilesWithTodoItems { psiFile ->
        ProgressManager.checkCanceled()
        // Returning true tells the helper to keep going, so PSI files without a virtual file are
        // skipped rather than ending the search.
        val file = psiFile.virtualFile ?: return@processFilesWithTodoItems true
        // If a directory is specified, filter by it
        if (
          args.directory.isNotEmpty() &&
            (resolvedDirVf == null || !VfsUtilCore.isAncestor(resolvedDirVf, file, false))
        ) {
          // If a directory was given but cannot be resolved, every file is skipped and the result
          // is empty rather than project-wide.
          return@processFilesWithTodoItems true
        }
        // Files that exclusion blocks under the context's permission checker are dropped before
        // their contents are read.
        if (aiExclude.getExclusionStatus(file).isBlocked(context.permissionChecker)) {
          return@processFilesWithTodoItems true
        }
        result.add(file)
        true
      }

      result
    }
    val rawResults = mutableListOf<RawResult>()

    for (vFile in psiFilesWithTodo) {
      ProgressManager.checkCanceled()
      val items =
        readAction {
            val psiFile = PsiManager.getInstance(context.project).findFile(vFile)
              ?: return@readAction listOf()
            // Sorting by start offset keeps the items in file order, and items in a file with no
            // document are dropped.
            helper.findTodoItems(psiFile).sortedBy { it.textRange.startOffset }.mapNotNull { item ->
              val document =
                psiFile.viewProvider.document ?: return@mapNotNull null
              val offset = item.textRange.startOffset
              val lineIdx = document.getLineNumber(offset)
              val lineStartOffset = document.getLineStartOffset(lineIdx)
              val lineEndOffset = document.getLineEndOffset(lineIdx)
              val lineText =
                document
                  .charsSequence
                  .substring(lineStartOffset, lineEndOffset)
                  .toString()
                  .trim()
              RawResult(
                vFile.path,
                vFile.projectRelativePath(context.project),
                lineIdx + 1,
                lineText,
                context.project.getRepositoryPath(vFile),
              )
            }
          }
          .filterNotNull()
      rawResults.addAll(items)

      // This check runs only after a whole file's items are added, so rawResults can grow past
      // maxResults; the next loop enforces the exact cap.
      if (rawResults.size >= maxResults) break
    }

    for (raw in rawResults) {
      // The item that pushes the total past MAX_TOTAL_CHARS is counted but not added; with a limit
      // of 100, lines of 60 and then 50 characters reach 110, so the loop stops and keeps only the
      // first line.
      if (resultCount.get() >= maxResults) break
      resultCount.incrementAndGet()
      // Stop once the collected text exceeds the output character budget
      if (totalChars.addAndGet(raw.text.length) > MAX_TOTAL_CHARS) {
        break
      }
      searchResults.add(
        SearchResult(
          absoluteFilePath = raw.absolutePath,
          projectRelativePath = raw.projectRelativePath,
          line = raw.line,
          text = raw.text,
        )
      )
      internalResults.add(
        InternalResult(
          file = raw.absolutePath,
          line = raw.line,
          text = raw.text,
          contentRootPath = raw.repoPath,
        )
      )
    }

    // Update payload
    toolStep.updatePayload(payload.copy(searchResults = searchResults.toList()))

    // Ordering by absolute path and then by line keeps each file's items in line order, and items
    // on the same line are ordered by their text.
    return internalResults.sortedWith(compareBy({ it.file }, { it.line }, { it.text }))
  }

  /** Resolve a directory path string (VF url, absolute, or project-relative) to VirtualFile. */
  private fun resolveDirectoryVf(project: com.intellij.openapi.project.Project, directory: String): VirtualFile? {
    // An empty string means no directory filter; handle checks args.directory on its own as well.
    if (directory.isEmpty()) return null
    // Strings with the file or jar URL scheme are resolved through VirtualFileManager, and any
    // other string is treated as a file system path.
    if (directory.startsWith("file://") || directory.startsWith("jar://")) {
      return VirtualFileManager.getInstance().findFileByUrl(directory)
    }
    return if (java.io.File(directory).isAbsolute) {
      com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(directory)
    } else {
      // A relative path is resolved against the guessed project directory and gives null if there
      // is no such directory or the path does not exist.
      val projectDir = ProjectUtil.guessProjectDir(project)
      projectDir?.findFileByRelativePath(directory)
    }
  }
}
