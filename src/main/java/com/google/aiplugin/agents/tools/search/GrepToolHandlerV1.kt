package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.search.GrepToolV1.InternalGrepResult
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Files larger than this are not searched. */
private const val MAX_FILE_SIZE = 1L shl 20

/** Runs one grep call: searches the text files below the directory for the pattern. */
class GrepToolHandlerV1(
  val context: ToolContext,
  val args: GrepToolV1Args,
  private val maxResults: Int,
  private val maxResultsInResponse: Int,
) : SearchCodebaseToolHandler {
  override val terms: List<String> = listOf(args.pattern)

  private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
  override val searchResults: StateFlow<List<SearchResult>> = _searchResults.asStateFlow()

  override val onResultClick: (SearchResult) -> Unit = { result ->
    navigateToPath(context.project, result.absoluteFilePath, result.line)
  }

  override suspend fun handle(): Response {
    val regex =
      try {
        Regex(sanitize(args.pattern))
      } catch (e: IllegalArgumentException) {
        return Response.error("invalid pattern: ${e.message}", Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
      }
    val root =
      FindFilesTool.findDirectory(context.permissions, context.project, args.directory)
        ?: return Response.error("directory not found", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    val fileFilter = args.fileFilter.takeIf { it.isNotBlank() }?.let { convertGlobToRegex(it) }
    val results = readAction { search(root, regex, fileFilter) }

    _searchResults.value =
      results.take(maxResultsInResponse).map {
        SearchResult(
          absoluteFilePath = it.file,
          projectRelativePath = it.file.removePrefix("${context.project.basePath}/"),
          line = it.line,
          text = it.text,
        )
      }
    if (results.isEmpty()) return Response.success("No matches found")

    val shown = results.takeElementsNotExceedingCharsLimit { it.text.length }.take(maxResultsInResponse)
    val overflowFile =
      if (results.size > shown.size) {
        writePlainTextV1(
          context.sessionStorage,
          "grep",
          results.map { "${it.file}: ${it.line}: ${it.text}" },
        )
      } else null
    val grouped =
      shown
        .groupBy { it.contentRootPath }
        .mapValues { (_, inRoot) ->
          inRoot.groupBy { it.file }.map { (file, lines) -> GrepFileResult(file, lines) }
        }
    return Response.success(
      formatSearchResults(context.project, grouped, shown.size, results.size, overflowFile)
    )
  }

  private fun search(root: VirtualFile, regex: Regex, fileFilter: Regex?): List<InternalGrepResult> {
    val aiExclude = AiExcludeService.getInstance(context.project)
    val before = minOf(if (args.before > 0) args.before else args.context, 20)
    val after = minOf(if (args.after > 0) args.after else args.context, 20)
    val results = mutableListOf<InternalGrepResult>()
    val queue = ArrayDeque(root.children.toList())
    while (queue.isNotEmpty() && results.size < maxResults) {
      val file = queue.removeFirst()
      if (file.name.startsWith(".")) continue
      if (aiExclude.getExclusionStatus(file).isBlocked(context.permissions)) continue
      if (file.isDirectory) {
        queue.addAll(file.children)
        continue
      }
      if (file.length > MAX_FILE_SIZE || fileFilter?.matches(file.name) == false) continue
      val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: continue
      val lines = text.lines()
      val contentRoot = context.project.getRepositoryPath(file)
      lines.forEachIndexed { i, line ->
        if (results.size < maxResults && regex.containsMatchIn(line)) {
          val shown = lines.subList(maxOf(0, i - before), minOf(lines.size, i + after + 1))
          results += InternalGrepResult(file.path, i + 1, shown.joinToString("\n"), contentRoot)
        }
      }
    }
    return results
  }

  /** The matches of grep in the file at [path]. */
  private data class GrepFileResult(
    override var path: String,
    override val results: List<InternalGrepResult>,
  ) : SearchToolResult<InternalGrepResult> {
    override fun formatAllResults(indentation: String) = buildString {
      results.forEach { appendLine("line ${it.line}: ${it.text}".trim().prependIndent(indentation)) }
    }
  }
}
