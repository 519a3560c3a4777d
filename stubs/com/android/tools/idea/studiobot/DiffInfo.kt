// Host stand-in: the IDE's assistant DiffInfo, a line diff of two texts.
package com.android.tools.idea.studiobot

/** The change from [before] to [after] (null: no file). */
class DiffInfo(val before: String?, val after: String?) {
  private val beforeLines = before?.lines().orEmpty()
  private val afterLines = after?.lines().orEmpty()
  private val head = beforeLines.zip(afterLines).takeWhile { (a, b) -> a == b }.size
  private val tail =
    beforeLines.drop(head).asReversed().zip(afterLines.drop(head).asReversed())
      .takeWhile { (a, b) -> a == b }.size
  private val removed = beforeLines.subList(head, beforeLines.size - tail)
  private val added = afterLines.subList(head, afterLines.size - tail)

  /** The number of added lines. */
  val plus: Int = added.size

  /** The number of removed lines. */
  val minus: Int = removed.size

  /** The changed lines, "-" for removed and "+" for added, after a "@@" line of where they are. */
  val diffString: String =
    (listOf("@@ -${head + 1},${removed.size} +${head + 1},${added.size} @@") +
        removed.map { "-$it" } + added.map { "+$it" })
      .joinToString("\n")
}

/** The diff from [before] to [after]. */
fun getDiffInfo(before: String?, after: String?): DiffInfo = DiffInfo(before, after)
