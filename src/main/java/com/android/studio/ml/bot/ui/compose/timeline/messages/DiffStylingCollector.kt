package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.text.AnnotatedString

import kotlinx.coroutines.flow.FlowCollector

/**
 * A wrapper FlowCollector that applies the diff change styles to the highlighted code output
 * before passing it to the downstream collector.
 */
private class DiffStylingCollector<T>(
  private val collector: FlowCollector<Any?>,
  private val highlighter: DiffCodeHighlighter,
) : FlowCollector<Any?> {

  override suspend fun emit(value: Any?) {
    // Throws ClassCastException if the upstream flow emits anything other than an AnnotatedString.
    val baseAnnotatedString = value as AnnotatedString
    // The global scheme is read on every emit, so each result uses the scheme current at that
    // moment.
    val currentColorScheme = highlighter.editorColorsManager.globalScheme
    LOG.debug("Applying diff styles mapping to base highlight result.")
    val result =
      highlighter.buildDiffAnnotatedString(baseAnnotatedString, currentColorScheme)
    collector.emit(result)
  }
}
