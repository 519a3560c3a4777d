/*
 * On each resize, hands a diff viewer's preferred height, converted to Dp and capped at maxHeight,
 * to the current height callback.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.intellij.diff.EditorDiffViewer
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

private class DiffViewerResizeListener(
  private val viewer: EditorDiffViewer,
  private val density: Density,
  private val maxHeight: Dp,
  private val currentOnHeightChanged: State<(Dp) -> Unit>,
) : ComponentAdapter() {
  override fun componentResized(e: ComponentEvent) {
    val preferredHeight = viewer.component.preferredSize.height
    if (preferredHeight > 0) {
      // Example: 600 px at density 2 becomes 300.dp, and is then capped by maxHeight.
      currentOnHeightChanged.value(with(density) { preferredHeight.toDp() }.coerceAtMost(maxHeight))
    }
  }
}
