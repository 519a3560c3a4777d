package com.android.studio.ml.bot.ui.compose.components

import com.intellij.openapi.editor.Editor
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent

/** Calls [onFocused] each time [editor]'s text gains the focus. */
class EditorFocusAdapter(private val editor: Editor, private val onFocused: () -> Unit) :
  FocusAdapter() {
  override fun focusGained(e: FocusEvent) {
    if (e.component == editor.contentComponent) onFocused()
  }
}
