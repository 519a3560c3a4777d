// Host stand-in: the IDE's Diffs, a reader of unified diffs.
package com.android.tools.idea.studiobot.util

/** Reads unified diffs. */
object Diffs {
  /**
   * One hunk of a diff: its [content] (the lines after the `@@` header, each with its ' ', '+' or
   * '-' mark) and the 1-based line of the new file it starts at, [newFileStartLine].
   */
  class Hunk(val newFileStartLine: Int, val content: String)

  private val HUNK_HEADER = Regex("^@@ -\\d+(?:,\\d+)? \\+(\\d+)(?:,\\d+)? @@")

  /** The hunks of the unified [diff]; a diff without `@@` headers has none. */
  fun parseDiff(diff: String): List<Hunk> {
    val hunks = mutableListOf<Hunk>()
    var start = -1
    val lines = mutableListOf<String>()
    for (line in diff.lines()) {
      val header = HUNK_HEADER.find(line)
      if (header != null) {
        if (start >= 0) hunks += Hunk(start, lines.joinToString("\n"))
        start = header.groupValues[1].toInt()
        lines.clear()
      } else if (start >= 0 && !line.startsWith("+++ ") && !line.startsWith("--- ")) {
        lines += line
      }
    }
    if (start >= 0) hunks += Hunk(start, lines.joinToString("\n"))
    return hunks
  }
}
