package com.google.studiobot.ui.api

/** Code from [filePath], lines [startLine] to [endLine], to reference in the query box. */
data class CodeReference(
  val text: String,
  val filePath: String,
  val startLine: Int,
  val endLine: Int,
)
