// Host stand-in: the IDE's LineProcessor, which cuts appended text into lines.
package com.intellij.build.output

import java.io.Closeable

/** Takes text in pieces and calls [process] once per complete line; [close] passes the rest. */
abstract class LineProcessor : Closeable {
  private val buffer = StringBuilder()

  /** One line, without its line separator. */
  abstract fun process(line: String)

  /** Adds [text]; each line it completes is processed. */
  fun append(text: CharSequence): LineProcessor = apply {
    buffer.append(text)
    var end = buffer.indexOf("\n")
    while (end >= 0) {
      process(buffer.substring(0, end).removeSuffix("\r"))
      buffer.delete(0, end + 1)
      end = buffer.indexOf("\n")
    }
  }

  override fun close() {
    if (buffer.isNotEmpty()) process(buffer.toString())
    buffer.setLength(0)
  }
}
