package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.styling.IconButtonMetrics
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle

// Renders a fenced code block: diff blocks get the diff renderer, all others the basic one.
@ExperimentalJewelApi
@Composable
private fun CodeContent(
  chunk: ComposeChunk.Code,
  styling: MarkdownStyling.Code.Fenced,
  showFormattedDiff: Boolean,
  projectProvider: ProjectProvider,
  codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
  formattedDiffRenderer: @Composable () -> Unit,
) {
  val mimeType = chunk.markdownBlock.mimeType
  // A block with no mime type renders as basic code.
  if (mimeType != null && mimeType == DIFF_MIMETYPE) {
    DiffCodeBlock(
      block = chunk.markdownBlock,
      styling = styling,
      showFormattedDiff = showFormattedDiff,
      projectProvider = projectProvider,
      modifier = Modifier.fillMaxWidth().testTag(codeBlockTag.code),
      formattedDiffRenderer =
      formattedDiffRenderer
    )
  }
  else {
    BasicCodeBlock(
      block = chunk.markdownBlock,
      textStyle = styling.editorTextStyle,
      modifier = Modifier.fillMaxWidth().testTag(codeBlockTag.code)
    )
  }
}

@Composable
private fun BottomActionBar(
  onClick: () -> Unit,
  codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
  modifier: Modifier = Modifier,
) {
  val baseStyle = JewelTheme.iconButtonStyle
  // Keyed on the theme style, so the tweaked copy is rebuilt only when the theme's icon button
  // style changes, not on every recomposition.
  val style = remember(baseStyle) { baseStyle.tweakActionButtonStyleWithoutCornerRoundingNorBorder() }
  // Top corners are square and bottom corners use the code chunk corner size, so the bar closes
  // off the bottom of the code block. The default cursor overrides any hover icon set by children.
  ActionButton(
    modifier = modifier
      .fillMaxWidth()
      .clip(
        shape =
        RoundedCornerShape(
          topStart = CornerSize(0),
          topEnd = CornerSize(0),
          bottomEnd =
          StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.cornerSize,
          bottomStart =
          StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.cornerSize,
        )
      )
      .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true)
      .testTag(codeBlockTag.expandCode),
    onClick = onClick,
    style = style,
  ) {
    // Font size shrinks in steps from 12 sp down to 10 sp to fit the available width.
    BasicText(
      text = "Expand",
      style = JewelTheme.defaultTextStyle,
      modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
      autoSize = TextAutoSize.StepBased(maxFontSize = 12.sp, minFontSize = 10.sp),
    )
  }
}

/**
 * Keeps the theme's colors, padding and minimum size but zeroes the corner size and border width,
 * so the clip shape applied by the caller alone decides the outline.
 */
private fun IconButtonStyle.tweakActionButtonStyleWithoutCornerRoundingNorBorder() =
  IconButtonStyle(
    colors = colors,
    metrics =
    IconButtonMetrics(
      cornerSize = CornerSize(0),
      borderWidth = 0.dp,
      padding = metrics.padding,
      minSize = metrics.minSize,
    ),
  )
