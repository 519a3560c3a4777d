// Host stand-in: the IDE's DiffColors, the color-scheme keys of diff highlighting.
package com.intellij.openapi.diff

import com.intellij.openapi.editor.colors.TextAttributesKey

/** The text styles of changed lines. */
object DiffColors {
  @JvmField val DIFF_INSERTED = TextAttributesKey("DIFF_INSERTED")
  @JvmField val DIFF_DELETED = TextAttributesKey("DIFF_DELETED")
  @JvmField val DIFF_MODIFIED = TextAttributesKey("DIFF_MODIFIED")
}
