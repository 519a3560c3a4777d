package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.tools.search.GrepToolV1.InternalGrepResult
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** Files larger than this are not searched. */
private const val MAX_FILE_SIZE = 1L shl 20

/** The text search of the grep tools. */
internal object GrepSearch {
  /**
   * The lines of the text files below [root] that [regex] matches, with up to [before] and
   * [after] lines around each (at most 20), in files whose names [fileFilter] matches (every
   * file when null); at most [maxResults], without the files kept from agents. Runs in a read
   * action.
   */
  fun search(
    project: Project,
    permissions: PermissionChecker,
    root: VirtualFile,
    regex: Regex,
    fileFilter: Regex?,
    before: Int,
    after: Int,
    maxResults: Int,
  ): List<InternalGrepResult> {
    val aiExclude = AiExcludeService.getInstance(project)
    val results = mutableListOf<InternalGrepResult>()
    val queue = ArrayDeque(root.children.toList())
    while (queue.isNotEmpty() && results.size < maxResults) {
      val file = queue.removeFirst()
      if (file.name.startsWith(".")) continue
      if (aiExclude.getExclusionStatus(file).isBlocked(permissions)) continue
      if (file.isDirectory) {
        queue.addAll(file.children)
        continue
      }
      if (file.length > MAX_FILE_SIZE || fileFilter?.matches(file.name) == false) continue
      val lines = FileDocumentManager.getInstance().getDocument(file)?.text?.lines() ?: continue
      val contentRoot = project.getRepositoryPath(file)
      lines.forEachIndexed { i, line ->
        if (results.size < maxResults && regex.containsMatchIn(line)) {
          val from = maxOf(0, i - minOf(before, 20))
          val shown = lines.subList(from, minOf(lines.size, i + minOf(after, 20) + 1))
          results += InternalGrepResult(file.path, i + 1, shown.joinToString("\n"), contentRoot)
        }
      }
    }
    return results
  }

  /**
   * The answer of a grep that found [results]: at most [maxResultsInResponse] of them grouped by
   * where they lie, after a note on [overflowFile], which holds them all, when some were left out.
   */
  fun formatResponse(
    project: Project,
    results: List<InternalGrepResult>,
    maxResultsInResponse: Int,
    overflowFile: (List<String>) -> Path,
  ): String {
    if (results.isEmpty()) return "No matches found"
    val shown =
      results.takeElementsNotExceedingCharsLimit { it.text.length }.take(maxResultsInResponse)
    val file =
      if (results.size <= shown.size) null
      else overflowFile(results.map { "${it.file}: ${it.line}: ${it.text}" })
    val grouped =
      shown
        .groupBy { it.contentRootPath }
        .mapValues { (_, inRoot) ->
          inRoot.groupBy { it.file }.map { (path, lines) -> GrepFileResult(path, lines) }
        }
    return formatSearchResults(project, grouped, shown.size, results.size, file)
  }

  /** The matches of grep in the file at [path]. */
  private data class GrepFileResult(
    override var path: String,
    override val results: List<InternalGrepResult>,
  ) : SearchToolResult<InternalGrepResult> {
    override fun formatAllResults(indentation: String) = buildString {
      results.forEach {
        appendLine("line ${it.line}: ${it.text}".trim().prependIndent(indentation))
      }
    }
  }
}
