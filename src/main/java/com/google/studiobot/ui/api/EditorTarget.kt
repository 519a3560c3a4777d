package com.google.studiobot.ui.api

/** Where a conversation opened in the editor area is shown. */
sealed interface EditorTarget {
  /** A new agent editor tab. */
  data object NewTab : EditorTarget

  /** The open agent tab whose file path is [editorTabId]. */
  data class ExistingTab(val editorTabId: String) : EditorTarget
}
