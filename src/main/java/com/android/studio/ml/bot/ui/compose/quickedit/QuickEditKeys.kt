package com.android.studio.ml.bot.ui.compose.quickedit

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Takes Enter and Escape from the editor hosting the quick edit panel: Enter submits the query when
 * [canSubmitQuery] allows (Shift+Enter starts a new line), and Escape stops a running generation,
 * or else closes the panel.
 */
internal fun getSystemEditorKeyOverrideModifier(
  controller: QuickEditController,
  canSubmitQuery: () -> Boolean,
): Modifier = Modifier.onPreviewKeyEvent { event ->
  if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
  when {
    event.key == Key.Enter && !event.isShiftPressed -> {
      if (canSubmitQuery()) controller.submitQuery()
      true
    }
    event.key == Key.Escape -> {
      if (controller.isGenerating.value) controller.forceStop() else controller.cancel()
      true
    }
    else -> false
  }
}
