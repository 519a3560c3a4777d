// Host stand-in: the IDE's EditorSettings, what an editor shows besides the text.
package com.intellij.openapi.editor

/** What an editor shows besides its text; the stand-in editors show the text only. */
class EditorSettings {
  var isLineNumbersShown: Boolean = true
  var isFoldingOutlineShown: Boolean = true
  var additionalLinesCount: Int = 5
  var isAdditionalPageAtBottom: Boolean = true
  var isCaretRowShown: Boolean = true
  var isRightMarginShown: Boolean = true
}
