// Jewel replacement: Jewel's MarkdownRendererExtension, a renderer of custom blocks.
package org.jetbrains.jewel.markdown.extensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.InlineMarkdownRenderer

/** Draws the custom blocks it can render. */
interface MarkdownRendererExtension {
  /** Whether this extension draws [block]. */
  fun canRender(block: MarkdownBlock.CustomBlock): Boolean

  /** Draws [block]. */
  @Composable
  fun RenderCustomBlock(
    block: MarkdownBlock.CustomBlock,
    inlineRenderer: InlineMarkdownRenderer,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    modifier: Modifier,
  )
}
