// Jewel replacement: Jewel's Markdown composable: parse, then draw with a block renderer.
package org.jetbrains.jewel.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.intui.markdown.bridge.styling.extensions.github.tables.create
import org.jetbrains.jewel.markdown.extensions.github.tables.GfmTableStyling
import org.jetbrains.jewel.markdown.extensions.github.tables.GitHubTableRendererExtension
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** Shows [markdown]; links call [onUrlClick]. Tables render by default. */
@Composable
fun Markdown(
  markdown: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onUrlClick: (String) -> Unit = {},
  onTextClick: () -> Unit = {},
  markdownStyling: MarkdownStyling = MarkdownStyling.default(),
  blockRenderer: MarkdownBlockRenderer = defaultRenderer(markdownStyling),
) {
  val blocks = remember(markdown) { MarkdownProcessor().processMarkdownDocument(markdown) }
  Markdown(blocks, markdown, modifier, enabled, onUrlClick, onTextClick, markdownStyling, blockRenderer)
}

/** Shows already parsed [markdownBlocks] of [markdown]. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun Markdown(
  markdownBlocks: List<MarkdownBlock>,
  markdown: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onUrlClick: (String) -> Unit = {},
  onTextClick: () -> Unit = {},
  markdownStyling: MarkdownStyling = MarkdownStyling.default(),
  blockRenderer: MarkdownBlockRenderer = defaultRenderer(markdownStyling),
) {
  blockRenderer.render(markdownBlocks, enabled, onUrlClick, onTextClick, modifier)
}

@Composable
private fun defaultRenderer(styling: MarkdownStyling): MarkdownBlockRenderer =
  remember(styling) {
    // Tables are on by default in this stub: the default renderer always has the GitHub table
    // extension. In Jewel, tables appear only when a table processor extension and a table
    // renderer extension are passed in.
    DefaultMarkdownBlockRenderer(styling, listOf(GitHubTableRendererExtension(GfmTableStyling.create(), styling)))
  }
