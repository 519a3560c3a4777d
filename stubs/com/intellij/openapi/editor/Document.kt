// Host stand-in: the IDE's Document, editable text with line lookups.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

/** Text of a file as an editor sees it; lines end with '\n'. */
open class Document(initialText: String = "") : UserDataHolderBase() {
  private val buffer = StringBuilder(initialText)
  private val changeListeners = CopyOnWriteArrayList<(Document) -> Unit>()

  /** Bumped on each change. */
  var modificationStamp: Long = 0
    private set

  val text: String
    get() = buffer.toString()

  val charsSequence: CharSequence
    get() = text

  val immutableCharSequence: CharSequence
    get() = text

  val textLength: Int
    get() = buffer.length

  val lineCount: Int
    get() = if (buffer.isEmpty()) 1 else buffer.count { it == '\n' } + 1

  val isWritable: Boolean = true

  fun getText(range: TextRange): String = buffer.substring(range.startOffset, range.endOffset)

  /** The line holding [offset] (0-based). */
  fun getLineNumber(offset: Int): Int {
    var line = 0
    for (i in 0 until minOf(offset, buffer.length)) if (buffer[i] == '\n') line++
    return line
  }

  fun getLineStartOffset(line: Int): Int {
    var l = 0
    for (i in buffer.indices) {
      if (l == line) return i
      if (buffer[i] == '\n') l++
    }
    return if (l == line) buffer.length else throw IndexOutOfBoundsException("Wrong line: $line")
  }

  fun getLineEndOffset(line: Int): Int {
    val start = getLineStartOffset(line)
    val nl = buffer.indexOf("\n", start)
    return if (nl < 0) buffer.length else nl
  }

  open fun setText(text: CharSequence) = replaceString(0, buffer.length, text)

  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

  open fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    buffer.replace(startOffset, endOffset, s.toString())
    modificationStamp++
    changeListeners.forEach { it(this) }
  }

  /** Calls [listener] after each change of the text; the editors of the document follow it so. */
  fun addChangeListener(listener: (Document) -> Unit) {
    changeListeners += listener
  }
}
