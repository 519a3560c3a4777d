// Jewel replacement: Jewel's PopupContainer, a bordered Column in a Compose Popup.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Places the popup below its anchor, kept inside the window. */
private val belowAnchor =
  object : PopupPositionProvider {
    override fun calculatePosition(
      anchorBounds: IntRect,
      windowSize: IntSize,
      layoutDirection: LayoutDirection,
      popupContentSize: IntSize,
    ): IntOffset {
      val x = anchorBounds.left.coerceAtMost(windowSize.width - popupContentSize.width)
      val below = anchorBounds.bottom
      val y = if (below + popupContentSize.height <= windowSize.height) below else anchorBounds.top - popupContentSize.height
      return IntOffset(x.coerceAtLeast(0), y.coerceAtLeast(0))
    }
  }

/** Shows [content] in a popup until [onDismissRequest] closes it. */
@Composable
fun PopupContainer(
  onDismissRequest: () -> Unit,
  horizontalAlignment: Alignment.Horizontal,
  modifier: Modifier = Modifier,
  popupProperties: PopupProperties = PopupProperties(focusable = true),
  popupPositionProvider: PopupPositionProvider = belowAnchor,
  content: @Composable ColumnScope.() -> Unit,
) {
  val shape = RoundedCornerShape(8.dp)
  Popup(popupPositionProvider, onDismissRequest, popupProperties) {
    // This stub draws no shadow around the popup, unlike Jewel's PopupContainer, which adds one
    // from its style.
    Column(
      modifier
        .background(JewelTheme.globalColors.panelBackground, shape)
        .border(1.dp, JewelTheme.globalColors.borders.normal, shape),
      horizontalAlignment = horizontalAlignment,
      content = content,
    )
  }
}
