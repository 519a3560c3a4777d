package com.google.studiobot.controller

import com.google.studiobot.ui.EMPTY_ON_URL_CLICK
import com.google.studiobot.ui.MarkdownUiState

/** Turns message texts into [MarkdownUiState]s. */
class MarkdownUiStateMapper(private val processorService: MarkdownProcessorService) {
  /** The parsed [markdown] whose links call [onUrlClick], or null for a missing or blank text. */
  suspend fun map(
    markdown: String?,
    onUrlClick: (String) -> Unit = EMPTY_ON_URL_CLICK,
  ): MarkdownUiState? {
    if (markdown.isNullOrBlank()) return null
    return MarkdownUiState(markdown, processorService.process(markdown), onUrlClick)
  }
}
