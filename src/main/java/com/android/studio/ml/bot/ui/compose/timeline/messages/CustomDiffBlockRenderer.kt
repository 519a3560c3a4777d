package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.Text

/**
 * Draws the diff code blocks of a file edit line by line, at least as wide as the card
 * ([parentWidthPx]): added lines on the added colour, deleted lines on the deleted colour. For a
 * new file ([isNewFile]) only its lines show, without the diff marks. Other blocks are drawn as
 * [styling] says.
 */
class CustomDiffBlockRenderer(
  private val isNewFile: Boolean,
  private val styling: MarkdownStyling,
  private val parentWidthPx: State<Int>,
) : MarkdownBlockRenderer {
  private val defaultRenderer = DefaultMarkdownBlockRenderer(styling)

  @Composable
  override fun render(
    blocks: List<MarkdownBlock>,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    val minWidth = with(LocalDensity.current) { parentWidthPx.value.toDp() }
    Column(modifier.widthIn(min = minWidth)) {
      for (block in blocks) {
        if (block is MarkdownBlock.CodeBlock.FencedCodeBlock && block.mimeType == DIFF_MIMETYPE) {
          DiffLines(block.content)
        } else {
          defaultRenderer.render(listOf(block), enabled, onUrlClick, onTextClick, Modifier)
        }
      }
    }
  }

  @Composable
  private fun DiffLines(diff: String) {
    val tool = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool
    val fenced = styling.code.fenced
    Column(Modifier.padding(fenced.padding)) {
      for (line in diff.lines()) {
        if (line.startsWith("+++ ") || line.startsWith("--- ") || line.startsWith("@@")) continue
        if (isNewFile) {
          Text(line.removePrefix("+"), style = fenced.editorTextStyle)
          continue
        }
        val background =
          when {
            line.startsWith("+") -> tool.diffPlus.copy(alpha = 0.2f)
            line.startsWith("-") -> tool.diffMinus.copy(alpha = 0.2f)
            else -> Color.Transparent
          }
        Text(line, Modifier.fillMaxWidth().background(background), style = fenced.editorTextStyle)
      }
    }
  }
}
