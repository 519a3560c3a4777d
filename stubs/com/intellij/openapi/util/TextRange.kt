// Host stand-in: the IDE's TextRange, a [start, end) span of offsets.
package com.intellij.openapi.util

/** The offsets [startOffset] to [endOffset], end excluded. */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  /**
   * Nothing here stops endOffset falling below startOffset, which the IDE's TextRange rejects, so
   * length can come out negative.
   */
  val length: Int
    get() = endOffset - startOffset

  val isEmpty: Boolean
    get() = startOffset == endOffset

  fun substring(text: String): String = text.substring(startOffset, endOffset)

  fun contains(offset: Int): Boolean = offset in startOffset until endOffset

  fun contains(range: TextRange): Boolean = range.startOffset >= startOffset && range.endOffset <= endOffset

  fun intersects(range: TextRange): Boolean = startOffset <= range.endOffset && range.startOffset <= endOffset

  fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)

  companion object {
    @JvmStatic fun create(start: Int, end: Int): TextRange = TextRange(start, end)

    @JvmStatic fun from(start: Int, length: Int): TextRange = TextRange(start, start + length)

    @JvmField val EMPTY_RANGE: TextRange = TextRange(0, 0)
  }
}
