// Host stand-in: the IDE's EditorColorsManager, holding the editor colour scheme in use.
package com.intellij.openapi.editor.colors

/** Holds the colour scheme of the editors. */
class EditorColorsManager private constructor() {
  /** The scheme in use. */
  val globalScheme: EditorColorsScheme = EditorColorsScheme()

  companion object {
    private val instance = EditorColorsManager()

    @JvmStatic fun getInstance(): EditorColorsManager = instance
  }
}
