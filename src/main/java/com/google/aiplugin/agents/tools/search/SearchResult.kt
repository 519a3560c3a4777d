package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.Serializable

/**
 * One hit of a search tool, as the tool call shows it.
 *
 * @param line the 1-based line of the hit, or -1 for the whole file.
 * @param text the matching text, or null when the hit is the file itself.
 * @param isExactMatch whether the hit really matched, rather than being a close guess.
 */
@Serializable
data class SearchResult(
  val isDirectory: Boolean = false,
  val absoluteFilePath: String,
  val projectRelativePath: String,
  val line: Int = INVALID_LINE_NUMBER,
  val text: String? = null,
  val isExactMatch: Boolean = true,
)
