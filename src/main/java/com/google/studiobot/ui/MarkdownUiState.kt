package com.google.studiobot.ui

import org.jetbrains.jewel.markdown.MarkdownBlock

/** Parsed markdown ready to show; links call [onUrlClick]. */
data class MarkdownUiState(
  val markdown: String,
  val blocks: List<MarkdownBlock>,
  val onUrlClick: (String) -> Unit,
)
