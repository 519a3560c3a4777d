package com.google.tools.intellij.aiplugin.outlines

/** Reads outlines out of a file the model rewrote with outline comments. */
object OutlinesParser {
  /**
   * The comment lines [newFile] adds to [presentFile], each as the outline of the line of
   * [presentFile] it stands above; comments added after the last line describe that line.
   */
  fun parse(presentFile: String, newFile: String): List<OutlinesData.Outline> {
    val present = presentFile.lines()
    val outlines = mutableListOf<OutlinesData.Outline>()
    val pending = mutableListOf<String>()
    var next = 0
    for (line in newFile.lines()) {
      if (next < present.size && line.trim() == present[next].trim()) {
        if (pending.isNotEmpty())
          outlines += OutlinesData.Outline(next + 1, pending.joinToString(" "))
        pending.clear()
        next++
      } else {
        COMMENT.matchEntire(line)?.let { pending += it.groupValues[1].trim() }
      }
    }
    if (pending.isNotEmpty())
      outlines += OutlinesData.Outline(present.size, pending.joinToString(" "))
    return outlines
  }

  private val COMMENT = Regex("""\s*(?://+|#+|/\*+|\*+|--)\s*(.*?)\s*(?:\*/)?""")
}
