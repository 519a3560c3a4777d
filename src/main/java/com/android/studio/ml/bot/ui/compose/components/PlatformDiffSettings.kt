package com.android.studio.ml.bot.ui.compose.components

import com.intellij.ide.util.PropertiesComponent

/** The view the user last chose for embedded diffs: side by side or unified (the default). */
object PlatformDiffSettings {
  private const val SPLIT_VIEW_KEY = "studiobot.platformDiff.splitView"

  /** Whether embedded diffs are shown side by side. */
  fun isSplitView(): Boolean = PropertiesComponent.getInstance().getBoolean(SPLIT_VIEW_KEY, false)

  /** Keeps [splitView] as the view of embedded diffs. */
  fun updateSplitView(splitView: Boolean) {
    PropertiesComponent.getInstance().setValue(SPLIT_VIEW_KEY, splitView)
  }
}
