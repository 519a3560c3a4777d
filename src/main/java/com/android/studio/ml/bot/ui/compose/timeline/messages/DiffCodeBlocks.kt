package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.Text

/** The type of a fenced block holding a unified diff. */
val DIFF_MIMETYPE = MimeType("text/x-diff")

/** Draws the formatted form of a diff code block in place of the built-in one. */
typealias FormattedDiffRenderer = @Composable () -> Unit

/**
 * The language of the file a unified [diff] changes, from the extension in its `+++` (or `---`)
 * header; null when the diff names no file with an extension.
 */
fun inferLanguageMimeTypeFromDiff(diff: String): MimeType? {
  val path =
    diff.lineSequence().firstOrNull { it.startsWith("+++ ") && !it.endsWith("/dev/null") }
      ?: diff.lineSequence().firstOrNull { it.startsWith("--- ") }
      ?: return null
  val extension = path.substring(4).trim().substringAfterLast('/').substringAfterLast('.', "")
  return MimeType.Known.fromMarkdownLanguageName(extension)
}

/**
 * A unified diff in [block] drawn line by line: added lines on the added colour, deleted lines on
 * the deleted colour, hunk headers in the modified colour; file headers are left out.
 */
@Composable
fun FormattedDiffCodeBlock(
  block: MarkdownBlock.CodeBlock,
  styling: MarkdownStyling.Code.Fenced,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues? = null,
) {
  val tool = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool
  HorizontallyScrollableContainer(modifier) {
    Column(if (contentPadding != null) Modifier.padding(contentPadding) else Modifier) {
      for (line in block.content.lines()) {
        if (line.startsWith("+++ ") || line.startsWith("--- ")) continue
        val background =
          when {
            line.startsWith("+") -> tool.diffPlus.copy(alpha = 0.2f)
            line.startsWith("-") -> tool.diffMinus.copy(alpha = 0.2f)
            else -> Color.Transparent
          }
        Text(
          text = line,
          modifier = Modifier.fillMaxWidth().background(background),
          color = if (line.startsWith("@@")) tool.diffModified else Color.Unspecified,
          style = styling.editorTextStyle,
        )
      }
    }
  }
}
