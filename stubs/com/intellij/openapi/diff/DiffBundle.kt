// Host stand-in: the IDE's DiffBundle, the texts of the diff viewers.
package com.intellij.openapi.diff

/** The texts of the diff viewers by key; a key without text is shown as itself. */
object DiffBundle {
  private val texts =
    mapOf(
      "combined.side.by.side.viewer" to "Side-by-side viewer",
      "combined.unified.viewer" to "Unified viewer",
    )

  @JvmStatic fun message(key: String, vararg params: Any?): String = texts[key] ?: key
}
