package com.google.aiplugin.agents.tools.write

/**
 * One replacement of [targetContent] by [replacementContent], looked for between the 1-based
 * lines [startLine] and [endLine] (0: no bound); every occurrence with [allowMultiple], else
 * exactly one.
 */
data class ReplacementChunk(
  val targetContent: String,
  val replacementContent: String,
  val startLine: Int = 0,
  val endLine: Int = 0,
  val allowMultiple: Boolean = false,
)
