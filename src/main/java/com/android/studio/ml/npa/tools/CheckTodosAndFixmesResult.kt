/*
 * Holds the search hits found for one path and renders them as indented text, one hit per line.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.search.SearchToolResult
import kotlinx.serialization.Serializable

@Serializable
data class CheckTodosAndFixmesResult(
  override var path: String,
  override val results: List<ResultInPath>,
) : SearchToolResult<CheckTodosAndFixmesResult.ResultInPath> {
  @Serializable
  data class ResultInPath(
    val text: String?,
    val line: Int = -1,
  )
  override fun formatAllResults(indentation: String): String = buildString {
    for (indexInFile in results) {
      // A line of -1 is the default and means no line number, so the text is used bare and a null
      // text gives an empty line.
      val text =
        if (indexInFile.line != -1) "line ${indexInFile.line}: ${indexInFile.text}"
        else indexInFile.text ?: ""
      append(text.trim().prependIndent(indentation))
      append("\n")
    }
  }
}
