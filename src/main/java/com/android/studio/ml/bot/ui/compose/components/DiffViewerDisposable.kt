/*
 * Disposes an EditorDiffViewer through the platform Disposer once the Compose disposable effect
 * that returned this object ends.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.DisposableEffectResult
import com.intellij.diff.EditorDiffViewer
import com.intellij.openapi.util.Disposer

/**
 * Disposable effect for [EditorDiffViewer] cleanup.
 */
private class DiffViewerDisposable(private val viewer: EditorDiffViewer) : DisposableEffectResult {
  override fun dispose() {
    Disposer.dispose(viewer)
  }
}
