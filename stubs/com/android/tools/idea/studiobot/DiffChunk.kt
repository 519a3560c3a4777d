// Host stand-in: the IDE's assistant DiffChunk, one hunk of a line diff.
package com.android.tools.idea.studiobot

/**
 * The hunk replacing [oldLength] lines from line [oldStart] (1-based) of the old text by
 * [newLength] lines from line [newStart] of the new text, as its [lines].
 */
class DiffChunk(
  val oldStart: Int,
  val oldLength: Int,
  val newStart: Int,
  val newLength: Int,
  val lines: List<DiffLine>,
)

/** A line of a hunk: its [type] and [text] without the marker. */
class DiffLine(val type: LineType, val text: String)
