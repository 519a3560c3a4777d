package com.google.studiobot.controller

import androidx.compose.ui.text.TextRange

/** Code selected in an editor: [text] of [filePath], lines [startLine] to [endLine]. */
data class CodeEditorReference(
  val text: String,
  val range: TextRange,
  val filePath: String,
  val startLine: Int,
  val endLine: Int,
)
