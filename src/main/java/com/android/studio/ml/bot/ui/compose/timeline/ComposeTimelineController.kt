package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.staticCompositionLocalOf
import com.android.studio.ml.ModelError
import com.intellij.openapi.Disposable
import kotlinx.coroutines.flow.StateFlow

/** Drives the chat timeline of the first UI. */
interface ComposeTimelineController {
  /** The parent of what the shown history holds, disposed when the history is cleared. */
  val historyDisposable: Disposable?

  /** The error of the model's last answer, or null. */
  val modelError: StateFlow<ModelError?>

  /** The session shown. */
  val activeSessionInfo: StateFlow<ActiveSessionInfo>

  /** Sets or clears ([error] null) the model's error. */
  fun setModelError(error: ModelError?)
}

/** The controller of the timeline around the current composable, if any. */
val LocalComposeTimelineController = staticCompositionLocalOf<ComposeTimelineController?> { null }
