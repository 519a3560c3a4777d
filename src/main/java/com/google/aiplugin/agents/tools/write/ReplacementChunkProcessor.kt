package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.getDiffInfo

/** Applies replacement chunks to a file's content. */
object ReplacementChunkProcessor {
  /**
   * The content after the replacements: [finalContent], its [diffInfo] from the original (with no
   * diff when nothing changed), and why chunks failed, in [errorMessage] ("" when none did).
   */
  data class Result(val finalContent: String, val diffInfo: DiffInfo, val errorMessage: String)

  /** Applies [replacementChunks] to [content] in turn; a chunk that does not fit is skipped. */
  fun handleReplaceFileContent(
    content: String,
    replacementChunks: List<ReplacementChunk>,
    config: ApplyReplacementsConfig,
  ): Result {
    val lineSeparator = if (config.ignoreLineEndings && "\r\n" in content) "\r\n" else "\n"
    val errors = mutableListOf<String>()
    var text = content
    replacementChunks.forEachIndexed { index, chunk ->
      val target = chunk.targetContent.normalized(config, lineSeparator)
      val occurrences = occurrences(text, target, chunk)
      when {
        target.isEmpty() -> errors += "chunk ${index + 1}: the target content is empty"
        occurrences.isEmpty() -> errors += "chunk ${index + 1}: the target content was not found"
        occurrences.size > 1 && !chunk.allowMultiple ->
          errors += "chunk ${index + 1}: the target content occurs ${occurrences.size} times"
        else -> {
          val replacement = chunk.replacementContent.normalized(config, lineSeparator)
          text =
            occurrences.asReversed().fold(text) { current, start ->
              current.replaceRange(start, start + target.length, replacement)
            }
        }
      }
    }
    val diffInfo =
      if (text == content) DiffInfo(content, text, null, 0, 0) else getDiffInfo(content, text)
    return Result(text, diffInfo, errors.joinToString("\n"))
  }

  /** The offsets of [target] in [text] that lie within the chunk's lines. */
  private fun occurrences(text: String, target: String, chunk: ReplacementChunk): List<Int> {
    if (target.isEmpty()) return emptyList()
    val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
    val from =
      if (chunk.startLine > 0) lineStarts.getOrElse(chunk.startLine - 1) { text.length } else 0
    val to =
      if (chunk.endLine > 0) lineStarts.getOrElse(chunk.endLine) { text.length + 1 }
      else text.length + 1
    return generateSequence(text.indexOf(target, from).takeIf { it >= 0 }) { previous ->
        text.indexOf(target, previous + target.length).takeIf { it >= 0 }
      }
      .takeWhile { it + target.length <= to }
      .toList()
  }

  private fun String.normalized(config: ApplyReplacementsConfig, lineSeparator: String) =
    if (config.ignoreLineEndings) replace("\r\n", "\n").replace("\n", lineSeparator) else this
}
