package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.timeline.CodeChunkTransferableData
import com.intellij.codeInsight.editorActions.TextBlockTransferable
import com.intellij.openapi.ide.CopyPasteManager
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
private fun CopyButton(
  message: ComposeMessage,
  chunk: ComposeChunk.Code,
  tag: String,
  textToCopy: String? = null,
) {
  // The citation lookup is passed as a lambda and always uses the full code text, even when only
  // part of it is copied. If forCodeChunk yields null, listOfNotNull drops it and the clipboard
  // gets plain text only.
  IconActionButton(
    key = AllIconsKeys.Actions.Copy,
    contentDescription = "Copy",
    onClick = {
      // Falls back to the whole code text when no explicit text is given
      val text = textToCopy ?: chunk.code.text
      CopyPasteManager.getInstance().setContents(
        TextBlockTransferable(
          text,
          listOfNotNull(
            CodeChunkTransferableData.forCodeChunk(
              chunk.code,
              text
            ) { message.getCitationsForCode(chunk.code.text) }
          ),
          null,
        )
      )
    },
    modifier = Modifier.testTag(tag),
  ) {
    Text("Copy")
  }
}




@Composable
private fun BottomCodeActionToolbar(
  chipButtonActions: List<ChunkAction>,
  projectProvider: ProjectProvider,
  bottomActionsTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex.BottomActions,
) {
  // FlowRow wraps chips onto further lines instead of clipping them when the row is too narrow.
  FlowRow(
    modifier = Modifier
      .fillMaxWidth()
      .testTag(bottomActionsTag.root),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Every chip gets the same actionButton test tag, so tests must pick chips by position or
    // text. An empty list leaves an empty full-width row.
    for (chunkAction in chipButtonActions) {
      ActionChip(
        onClick = {
          chunkAction.onClick(
            projectProvider
          )
        },
        leadingIcon = chunkAction.iconKey,
        text = chunkAction.text,
        testTag = bottomActionsTag.actionButton,
      )
    }
  }
}



@Composable
private fun DiffViewToggleButton(
  showFormattedDiff: Boolean,
  onToggleDiffViewMode: (Boolean) -> Unit,
  testTag: String,
) {
  // Icon and tooltip describe the mode a click switches to, not the current one, so both branches
  // are the inverse of showFormattedDiff.
  val icon = if (showFormattedDiff) {
    AllIconsKeys.FileTypes.Text // Icon to switch to raw text
  } else {
    AllIconsKeys.Vcs.Patch // Icon to switch to formatted diff
  }
  val tooltipText = if (showFormattedDiff) {
    SmlBundle.message("sml.studiobot.codeBlock.action.diffToggle.tooltip.rawText")
  } else {
    SmlBundle.message("sml.studiobot.codeBlock.action.diffToggle.tooltip.formattedDiff")
  }
  IconActionButton(
    key = icon,
    contentDescription = tooltipText,
    onClick = { onToggleDiffViewMode(!showFormattedDiff) },
    modifier = Modifier.testTag(testTag),
  ) {
    Text(tooltipText)
  }
}

@Composable
private fun DiffStatsDisplay(diffStats: ComposeChunk.CodeDiffStats) {
  val addedCount = diffStats.addedLines
  val removedCount = diffStats.deletedLines

  val addedColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus
  val removedColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus

  Row(
    modifier = Modifier.padding(start = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Zero (or negative) counts are hidden, so 3 added and 0 removed shows only "+3". If both are
    // zero, only the padded empty Row remains.
    if (addedCount > 0) {
      Text(
        text = "+$addedCount",
        modifier = Modifier.padding(horizontal = 3.dp, vertical = 2.dp),
        color = addedColor,
        fontWeight = FontWeight.Black,
      )
    }
    if (removedCount > 0) {
      Text(
        text = "-$removedCount",
        modifier = Modifier.padding(horizontal = 3.dp, vertical = 2.dp),
        color = removedColor,
        fontWeight = FontWeight.Black,
      )
    }
  }
}
