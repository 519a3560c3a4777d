package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.runtime.DisposableEffectResult

// Dispose result of the active shell command view's effect; there is nothing to release.
class ActiveRunShellCommandToolCallV1DisposableEffect : DisposableEffectResult {
  /**
   * Intentionally empty: leaving composition releases nothing.
   */
  override fun dispose() {}
}
