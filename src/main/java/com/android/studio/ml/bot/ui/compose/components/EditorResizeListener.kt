/*
 * Keeps a Compose height state in step with an editor's preferred height, in Dp and capped at
 * maxHeight, each time its component is resized.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.intellij.openapi.editor.ex.EditorEx
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

private class EditorResizeListener(
  private val editor: EditorEx,
  private val density: Density,
  private val maxHeight: Dp,
  private val exactHeight: MutableState<Dp>,
) : ComponentAdapter() {
  override fun componentResized(e: ComponentEvent) {
    val h = editor.component.preferredSize.height
    // Heights of zero or less leave the state unchanged.
    if (h > 0) exactHeight.value = with(density) { h.toDp() }.coerceAtMost(maxHeight)
  }
}
