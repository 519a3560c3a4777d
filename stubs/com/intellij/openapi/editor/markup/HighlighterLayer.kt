// Host stand-in: the IDE's HighlighterLayer, the order highlighters are drawn in.
package com.intellij.openapi.editor.markup

/** Drawing layers of highlighters; higher is drawn over lower. */
object HighlighterLayer {
  const val SELECTION: Int = 6000
}
