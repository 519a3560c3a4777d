// Host stand-in: the App Quality Insights CodeContextData, source files sent with a crash.
package com.android.tools.idea.insights.ai.codecontext

import com.intellij.openapi.project.Project

/** The source files given to the model with a crash. */
class CodeContextData(val codeContext: List<CodeContext>) {
  /** One file: its project-relative path and its text. */
  class CodeContext(val filePath: String, val content: String)

  companion object {
    /** No files. */
    fun empty(project: Project): CodeContextData = CodeContextData(emptyList())
  }
}
