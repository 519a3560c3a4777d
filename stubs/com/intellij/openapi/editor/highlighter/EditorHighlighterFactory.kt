// Host stand-in: the IDE's EditorHighlighterFactory, making syntax highlighters.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project

/** Makes editor highlighters. */
class EditorHighlighterFactory private constructor() {
  /** A highlighter of [fileType] text. */
  fun createEditorHighlighter(project: Project?, fileType: FileType?): EditorHighlighter =
    EditorHighlighter(fileType)

  companion object {
    private val instance = EditorHighlighterFactory()

    @JvmStatic fun getInstance(): EditorHighlighterFactory = instance
  }
}
