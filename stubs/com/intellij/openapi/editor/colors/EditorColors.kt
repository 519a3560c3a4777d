// Host stand-in: the IDE's EditorColors, the editor's named text styles.
package com.intellij.openapi.editor.colors

/** The editor's text styles. */
object EditorColors {
  @JvmField
  val IDENTIFIER_UNDER_CARET_ATTRIBUTES = TextAttributesKey("IDENTIFIER_UNDER_CARET_ATTRIBUTES")
}
