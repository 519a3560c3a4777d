// Host stand-in: the IDE's EditorColorsScheme: the light editor scheme's diff colours.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

/** The text styles of the editor, by key; only the diff styles are known. */
class EditorColorsScheme {
  private val attributes =
    mapOf(
      "DIFF_INSERTED" to TextAttributes(backgroundColor = Color(0xD6F0D9)),
      "DIFF_DELETED" to TextAttributes(backgroundColor = Color(0xFAD9D9)),
      "DIFF_MODIFIED" to TextAttributes(backgroundColor = Color(0xD6E4F8)),
    )

  /** The style of [key], or null when the scheme has none. */
  fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key.externalName]
}
