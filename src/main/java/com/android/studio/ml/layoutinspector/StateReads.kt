package com.android.studio.ml.layoutinspector

import com.intellij.openapi.editor.Document

/**
 * The state read at [offset] of the state-read console [document]: its heading line and the
 * indented stack trace lines below it.
 */
internal fun extractStateReadWithStackTrace(document: Document, offset: Int): String {
  val lines = document.text.lines()
  val caretLine = document.getLineNumber(offset.coerceIn(0, document.textLength))
  val start = (caretLine downTo 0).firstOrNull { !lines[it].isIndented() } ?: 0
  val end = (start + 1 until lines.size).firstOrNull { !lines[it].isIndented() } ?: lines.size
  return lines.subList(start, end).joinToString("\n").trimEnd()
}

private fun String.isIndented() = isEmpty() || first().isWhitespace()
