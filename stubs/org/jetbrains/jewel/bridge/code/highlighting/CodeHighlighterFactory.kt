// Jewel replacement: Jewel's bridge CodeHighlighterFactory; its highlighter leaves code plain.
package org.jetbrains.jewel.bridge.code.highlighting

import com.intellij.openapi.project.Project
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter

/** Makes code highlighters for a project. */
class CodeHighlighterFactory private constructor() {
  /** A highlighter for code shown in the project; the stand-in has no lexers, so code stays plain. */
  fun createHighlighter(): CodeHighlighter = CodeHighlighter.NoOp

  companion object {
    private val instance = CodeHighlighterFactory()

    /** The factory of [project]. */
    @Suppress("UNUSED_PARAMETER")
    fun getInstance(project: Project): CodeHighlighterFactory = instance
  }
}
