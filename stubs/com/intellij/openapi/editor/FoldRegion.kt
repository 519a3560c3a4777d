// Host stand-in: the IDE's FoldRegion, a range of an editor's text that can be folded.
package com.intellij.openapi.editor

/** The text from [startOffset] to [endOffset], shown as [placeholderText] when folded. */
class FoldRegion(val startOffset: Int, val endOffset: Int, val placeholderText: String) {
  var isExpanded: Boolean = true
}
