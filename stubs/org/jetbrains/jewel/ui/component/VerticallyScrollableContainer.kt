// Jewel replacement: Jewel's VerticallyScrollableContainer, content with a vertical scrollbar.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Scrolls [content] vertically with [scrollState] and shows a scrollbar at the end. */
@Composable
fun VerticallyScrollableContainer(
  modifier: Modifier = Modifier,
  scrollState: ScrollState = rememberScrollState(),
  reverseLayout: Boolean = false,
  content: @Composable () -> Unit,
) {
  Box(modifier) {
    Box(Modifier.verticalScroll(scrollState, reverseScrolling = reverseLayout)) { content() }
    VerticalScrollbar(
      rememberScrollbarAdapter(scrollState),
      Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
      reverseLayout = reverseLayout,
    )
  }
}

/** Shows a scrollbar for the lazy list in [content] that scrolls with [scrollState]. */
@Composable
fun VerticallyScrollableContainer(
  scrollState: LazyListState,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  Box(modifier) {
    content()
    VerticalScrollbar(
      rememberScrollbarAdapter(scrollState),
      Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
    )
  }
}
