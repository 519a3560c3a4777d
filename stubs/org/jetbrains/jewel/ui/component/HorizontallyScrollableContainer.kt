// Jewel replacement: Jewel's HorizontallyScrollableContainer, content with a horizontal scrollbar.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Scrolls [content] horizontally with [scrollState] and shows a scrollbar at the bottom. */
@Composable
fun HorizontallyScrollableContainer(
  modifier: Modifier = Modifier,
  scrollState: ScrollState = rememberScrollState(),
  content: @Composable () -> Unit,
) {
  Box(modifier) {
    Box(Modifier.horizontalScroll(scrollState)) { content() }
    HorizontalScrollbar(
      rememberScrollbarAdapter(scrollState),
      Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
    )
  }
}
