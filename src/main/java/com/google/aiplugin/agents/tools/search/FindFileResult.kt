package com.google.aiplugin.agents.tools.search

/** A file find_files found; directories end with "/". */
data class FindFileResult(override var path: String) : SearchToolResult<Unit> {
  override val results: List<Unit>
    get() = emptyList()

  override fun formatAllResults(indentation: String): String = ""
}
