package com.google.tools.aiplugin.editor.changereview.model

import com.android.tools.idea.studiobot.FileChange
import java.util.concurrent.ConcurrentHashMap

/**
 * The diff of [changes] cut into numbered chunks, one per hunk, and which chunks the review covers.
 */
class StructuredDiffCoverage(changes: List<FileChange>) {
  /** A hunk of the diff of the file at [path]. */
  data class Chunk(val id: String, val path: String, val text: String)

  /** The chunks, in file order. */
  val chunks: List<Chunk> =
    changes
      .flatMap { change ->
        val diff = change.diffInfo?.diffString.orEmpty()
        HUNK.split(diff)
          .filter { it.isNotBlank() }
          .map { "@@$it".trimEnd() }
          .map { change.path.toString() to it }
      }
      .mapIndexed { index, (path, text) -> Chunk("C${index + 1}", path, text) }

  private val covered = ConcurrentHashMap.newKeySet<String>()

  /** The chunk [id], or null if there is none. */
  fun chunk(id: String): Chunk? = chunks.firstOrNull { it.id == id }

  /** Marks the chunk [id] as covered by the review. */
  fun cover(id: String) {
    covered += id
  }

  /** The chunks no theme covers yet. */
  fun uncovered(): List<Chunk> = chunks.filter { it.id !in covered }

  /** The chunks as text for the model: each with its id and file. */
  fun listChunks(): String =
    chunks.joinToString("\n\n") { "### Chunk ${it.id} of ${it.path}\n```diff\n${it.text}\n```" }

  private companion object {
    val HUNK = Regex("(?m)^@@")
  }
}
