/*
 * Supplies a DisposableEffect result whose dispose step does nothing.
 */
package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.runtime.DisposableEffectResult

class ActiveRunShellCommandToolCallDisposable : DisposableEffectResult {
  override fun dispose() {
    // Nothing to release.
  }
}
