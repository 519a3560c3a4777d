// Host stand-in: the IDE's InlayProperties, where a block inlay is shown.
package com.intellij.openapi.editor

/** Whether a block inlay is shown above its line rather than below, and inside folded text. */
class InlayProperties {
  var isShownAbove: Boolean = false
    private set

  var isShownWhenFolded: Boolean = false
    private set

  fun showAbove(value: Boolean): InlayProperties = apply { isShownAbove = value }

  fun showWhenFolded(value: Boolean): InlayProperties = apply { isShownWhenFolded = value }
}
