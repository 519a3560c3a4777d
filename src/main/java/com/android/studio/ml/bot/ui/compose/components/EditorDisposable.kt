/*
 * Cleans up a Compose-hosted EditorEx by detaching both listeners from its content component
 * before the editor itself is released.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.DisposableEffectResult
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import java.awt.event.ComponentListener
import java.awt.event.FocusListener

/**
 * Disposable effect for [EditorEx] cleanup, including removing the resize and focus listeners.
 */
private class EditorDisposable(
  private val editor: EditorEx,
  private val listener: ComponentListener,
  private val focusListener: FocusListener,
) : DisposableEffectResult {
  override fun dispose() {
    editor.contentComponent.removeComponentListener(listener)
    editor.contentComponent.removeFocusListener(focusListener)
    // Editors created through EditorFactory are released through it, not disposed directly.
    EditorFactory.getInstance().releaseEditor(editor)
  }
}
