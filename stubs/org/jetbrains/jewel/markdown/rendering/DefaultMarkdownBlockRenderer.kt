// Jewel replacement: Jewel's DefaultMarkdownBlockRenderer, blocks drawn with Compose foundation.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.extensions.MarkdownRendererExtension
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.Text

/**
 * Draws blocks in [rootStyling]; custom blocks go to the first of [rendererExtensions] that can
 * render them. Paragraphs and fenced code have an entry point of each API generation: the
 * `Render*` functions hand on to the `render` overloads.
 */
open class DefaultMarkdownBlockRenderer(
  protected val rootStyling: MarkdownStyling,
  open val rendererExtensions: List<MarkdownRendererExtension> = emptyList(),
  open val inlineRenderer: InlineMarkdownRenderer = InlineMarkdownRenderer(),
) : MarkdownBlockRenderer {
  @Composable
  override fun render(
    blocks: List<MarkdownBlock>,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(rootStyling.blockVerticalSpacing)) {
      blocks.forEach { RenderBlock(it, enabled, onUrlClick, onTextClick, Modifier) }
    }
  }

  /** Draws one block. */
  @Composable
  open fun RenderBlock(
    block: MarkdownBlock,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    val paragraph = rootStyling.paragraph
    when (block) {
      is MarkdownBlock.Paragraph -> RenderParagraph(block, paragraph, enabled, onUrlClick, modifier)
      is MarkdownBlock.Heading -> {
        // Headings reuse the paragraph style, scaled by level from its sp size (13 sp if unset).
        // With a 13 sp base, level 1 gives 13 × 1.5 = 19.5 sp and level 6 gives 13 × 1.0 = 13 sp.
        // Jewel takes each level's style from the heading styling instead.
        val style = paragraph.inlinesStyling.textStyle
        val size = style.fontSize.takeIf { it.isSp }?.value ?: 13f
        Text(
          inlineRenderer.renderAsAnnotatedString(block.inlineContent, paragraph.inlinesStyling, enabled, onUrlClick),
          modifier,
          fontSize = (size * (1.6f - block.level * 0.1f)).sp,
          fontWeight = FontWeight.Bold,
          style = style,
        )
      }
      is MarkdownBlock.ListBlock ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
          block.items.forEachIndexed { index, item ->
            Row {
              // Ordered items are always numbered from 1, because the stub's list block keeps no
              // start number, whereas Jewel's ordered lists keep the number they start from.
              Text(if (block.ordered) "${index + 1}. " else "•  ", style = paragraph.inlinesStyling.textStyle)
              RenderParagraph(item, paragraph, enabled, onUrlClick, Modifier)
            }
          }
        }
      is MarkdownBlock.CodeBlock.FencedCodeBlock ->
        RenderFencedCodeBlock(block, rootStyling.code.fenced, enabled, modifier)
      MarkdownBlock.ThematicBreak -> Divider(Orientation.Horizontal, modifier)
      is MarkdownBlock.CustomBlock ->
        rendererExtensions.firstOrNull { it.canRender(block) }
          ?.RenderCustomBlock(block, inlineRenderer, enabled, onUrlClick, modifier)
    }
  }

  /** Draws a paragraph (current API). */
  @Composable
  open fun RenderParagraph(
    block: MarkdownBlock.Paragraph,
    styling: MarkdownStyling.Paragraph,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    modifier: Modifier,
  ) {
    render(block, styling, enabled, onUrlClick, {}, modifier)
  }

  /** Draws a paragraph (earlier API). */
  @Composable
  open fun render(
    block: MarkdownBlock.Paragraph,
    styling: MarkdownStyling.Paragraph,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    val text =
      remember(block.inlineContent, styling.inlinesStyling, enabled) {
        inlineRenderer.renderAsAnnotatedString(block.inlineContent, styling.inlinesStyling, enabled, onUrlClick)
      }
    Text(text, modifier, style = styling.inlinesStyling.textStyle)
  }

  /** Draws a fenced code block (current API). */
  @Composable
  open fun RenderFencedCodeBlock(
    block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    render(block, styling, enabled, modifier)
  }

  /** Draws a fenced code block (earlier API), highlighted by the current code highlighter. */
  @Composable
  open fun render(
    block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    val highlighter = LocalCodeHighlighter.current
    val code by
      remember(block.content, block.mimeType, highlighter) {
        highlighter.highlight(block.content, block.mimeType ?: MimeType.Known.TEXT)
      }.collectAsState(AnnotatedString(block.content))
    HorizontallyScrollableContainer(
      modifier
        .fillMaxWidth()
        .background(styling.background, styling.shape)
        .border(1.dp, styling.borderColor, styling.shape),
    ) {
      Text(code, Modifier.padding(styling.padding), style = styling.editorTextStyle, softWrap = false)
    }
  }
}
