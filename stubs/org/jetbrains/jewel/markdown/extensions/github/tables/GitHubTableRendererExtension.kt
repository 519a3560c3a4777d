// Jewel replacement: Jewel's GitHubTableRendererExtension, tables as bordered rows of cells.
package org.jetbrains.jewel.markdown.extensions.github.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.markdown.InlineMarkdown
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.extensions.MarkdownRendererExtension
import org.jetbrains.jewel.markdown.rendering.InlineMarkdownRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.Text

/** Draws [TableBlock]s in [tableStyling], cell text in [rootStyling]'s paragraph style. */
class GitHubTableRendererExtension(
  private val tableStyling: GfmTableStyling,
  private val rootStyling: MarkdownStyling,
) : MarkdownRendererExtension {
  override fun canRender(block: MarkdownBlock.CustomBlock): Boolean = block is TableBlock

  @Composable
  override fun RenderCustomBlock(
    block: MarkdownBlock.CustomBlock,
    inlineRenderer: InlineMarkdownRenderer,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    modifier: Modifier,
  ) {
    val table = block as TableBlock
    val inlines = rootStyling.paragraph.inlinesStyling
    val columns = table.header.size
    @Composable
    fun TableRow(cells: List<List<InlineMarkdown>>, background: Color, bold: Boolean) {
      Row(Modifier.height(IntrinsicSize.Min).background(background)) {
        (0 until columns).forEach { column ->
          val text = inlineRenderer.renderAsAnnotatedString(cells.getOrElse(column) { emptyList() }, inlines, enabled, onUrlClick)
          // Every cell is a fixed 160 dp wide and ignores alignment. Jewel's table renderer
          // measures each column from its cells and applies the alignment set in the separator
          // row.
          Text(
            text,
            Modifier.width(160.dp).fillMaxHeight().border(0.5.dp, tableStyling.borderColor).padding(tableStyling.cellPadding),
            fontWeight = if (bold) FontWeight.Bold else null,
            style = inlines.textStyle,
          )
        }
      }
    }
    Column(modifier.border(1.dp, tableStyling.borderColor)) {
      TableRow(table.header, tableStyling.headerBackground, true)
      table.rows.forEach { TableRow(it, Color.Transparent, false) }
    }
  }
}
