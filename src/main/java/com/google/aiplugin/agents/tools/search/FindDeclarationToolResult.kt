package com.google.aiplugin.agents.tools.search

/** The declarations find_declaration found in the file at [path]. */
data class FindDeclarationToolResult(
  override var path: String,
  override val results: List<ResultInPath>,
) : SearchToolResult<FindDeclarationToolResult.ResultInPath> {
  /** One declaration: its [line] (null when not known), name, source [text] and kind. */
  data class ResultInPath(
    val line: Int?,
    val fullyQualifiedName: String,
    val text: String,
    val type: String?,
  )

  override fun formatAllResults(indentation: String): String = buildString {
    results.forEach { result ->
      val header =
        listOfNotNull(result.line?.let { "line $it" }, result.type, result.fullyQualifiedName)
          .joinToString(", ")
      appendLine("$header:".prependIndent(indentation))
      appendLine(result.text.prependIndent("$indentation  "))
    }
  }
}
