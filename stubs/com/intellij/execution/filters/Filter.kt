// Host stand-in: the IDE's console Filter, which turns parts of console lines into links.
package com.intellij.execution.filters

/** Finds links in console lines. */
interface Filter {
  /**
   * The links in [line], which ends at offset [entireLength] of the console text; null for none.
   */
  fun applyFilter(line: String, entireLength: Int): Result?

  /**
   * The link of [highlightStartOffset]..[highlightEndOffset] (offsets in the whole console text).
   */
  class ResultItem(
    val highlightStartOffset: Int,
    val highlightEndOffset: Int,
    val hyperlinkInfo: HyperlinkInfo?,
  )

  /** The links of one line. */
  class Result(val resultItems: List<ResultItem>)
}
