// Host stand-in: the IDE's HighlighterTargetArea, what a highlighter covers.
package com.intellij.openapi.editor.markup

/** What of its range a highlighter covers. */
enum class HighlighterTargetArea {
  EXACT_RANGE,
}
