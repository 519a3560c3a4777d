// Host stand-in: the IDE's ComponentInlayAlignment, how wide a component inlay is.
package com.intellij.openapi.editor

/** How a component inlay is sized across the editor. */
enum class ComponentInlayAlignment {
  /** As wide as the component wants, at most the editor's width. */
  FIT_CONTENT_WIDTH,
}
