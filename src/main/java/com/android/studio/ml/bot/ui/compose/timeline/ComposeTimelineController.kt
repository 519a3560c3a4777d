package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.staticCompositionLocalOf
import com.intellij.openapi.Disposable

/** Drives the chat timeline of the first UI. */
interface ComposeTimelineController {
  /** The parent of what the shown history holds, disposed when the history is cleared. */
  val historyDisposable: Disposable?
}

/** The controller of the timeline around the current composable, if any. */
val LocalComposeTimelineController = staticCompositionLocalOf<ComposeTimelineController?> { null }
