// Host stand-in: the IDE's assistant DiffInfo, a line diff of two texts.
package com.android.tools.idea.studiobot

/**
 * A change of a file's text from [before] to [after] (null: not known, or no file), as a one-hunk
 * [diffString] ("-" removed, "+" added lines) with [plus] added and [minus] removed lines.
 */
class DiffInfo(
  val before: String?,
  val after: String?,
  val diffString: String?,
  val plus: Int,
  val minus: Int,
) {
  /** A change whose line counts may be unknown (null: none counted). */
  constructor(before: String?, after: String?, diffString: String?, plus: Int?, minus: Int?) :
    this(before, after, diffString, plus ?: 0, minus ?: 0)

  /** The change of lines [startLine]..[endLine] of [oldText] from [removedText] to [addedText]. */
  constructor(
    oldText: String,
    startLine: Int,
    endLine: Int,
    addedText: String,
    removedText: String,
  ) : this(
    null,
    null,
    hunk(startLine, removedText.lines(), addedText.lines()),
    addedText.lines().size,
    removedText.lines().size,
  )
}

/** The diff from [before] to [after]. */
fun getDiffInfo(before: String?, after: String?): DiffInfo {
  val beforeLines = before?.lines().orEmpty()
  val afterLines = after?.lines().orEmpty()
  val head = beforeLines.zip(afterLines).takeWhile { (a, b) -> a == b }.size
  val tail =
    beforeLines.drop(head).asReversed().zip(afterLines.drop(head).asReversed())
      .takeWhile { (a, b) -> a == b }.size
  val removed = beforeLines.subList(head, beforeLines.size - tail)
  val added = afterLines.subList(head, afterLines.size - tail)
  return DiffInfo(before, after, hunk(head, removed, added), added.size, removed.size)
}

private fun hunk(startLine: Int, removed: List<String>, added: List<String>): String =
  (listOf("@@ -${startLine + 1},${removed.size} +${startLine + 1},${added.size} @@") +
      removed.map { "-$it" } + added.map { "+$it" })
    .joinToString("\n")
