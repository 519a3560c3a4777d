package com.google.tools.aiplugin.editor.changereview.session

/** How far the generation of a change review got. */
enum class ReviewGenerationProgress {
  NOT_STARTED,
  INITIAL_ANALYSIS,
  GENERATING_SUMMARY,
  GENERATING_THEMES,
  GENERATING_THEME,
  COMPLETE,
  COMPLETE_WITH_ERROR,
}
