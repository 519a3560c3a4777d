// Jewel replacement: Jewel's MarkdownBlockRenderer, the renderer of a list of blocks.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.markdown.MarkdownBlock

/** Draws markdown blocks. */
interface MarkdownBlockRenderer {
  /** Draws [blocks] one below the other. */
  @Composable
  fun render(
    blocks: List<MarkdownBlock>,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  )
}
