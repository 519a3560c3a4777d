package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsingHeightColumn
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.google.common.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

// Renders a code block with its header, divider, collapsible body and the bottom action toolbar.
@ExperimentalJewelApi
@Composable
fun CodeBlockWithActions(
  chunk: ComposeChunk.Code,
  message: ComposeMessage,
  projectProvider: ProjectProvider,
  styling: MarkdownStyling.Code.Fenced,
  codeBlockTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.CodeBlockWithIndex,
  onShowActions: (actions: List<ChunkAction>) -> Unit,
  onDisposeActions: (actions: List<ChunkAction>) -> Unit,
  modifier: Modifier = Modifier,
  fileInfo: CodeChunkFileInfo? = null,
  @VisibleForTesting formattedDiffRenderer: (@Composable () -> Unit)? = null,
) {
  // Re-runs whenever the actions list or the callback changes. An empty list is not reported.
  LaunchedEffect(chunk.actions, onShowActions) {
    if (chunk.actions.isNotEmpty()) {
      onShowActions(chunk.actions)
    }
  }

  // Runs onDisposeActions when the block leaves composition or a key changes, with the list
  // captured when the effect started, so each shown list is released once. An empty list was never
  // shown, so it is not disposed.
  DisposableEffect(chunk.actions, onDisposeActions) {
    onDispose {
      if (chunk.actions.isNotEmpty()) {
        onDisposeActions(chunk.actions)
      }
    }
  }

  Column(
    modifier = modifier.testTag(codeBlockTag.root),
    verticalArrangement = Arrangement.spacedBy(5.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Actions with an icon go to the header, the rest to the bottom toolbar.
    val (iconButtonActions, chipButtonActions) =
      remember(chunk.actions) { chunk.actions.partition { it.icon != null } }

    val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.cornerSize)
    // Keyed on the block index so the toggle survives recomposition and state restoration but
    // resets for a different block. Defaults to the formatted diff.
    val showFormattedDiffState = rememberSaveable(codeBlockTag.index) { mutableStateOf(true) }
    // Remembered so Header receives the same lambda instance across recompositions while the state
    // holder is unchanged.
    val onToggleFormattedDiff: (newState: Boolean) -> Unit = remember(showFormattedDiffState) { { newState: Boolean ->
      showFormattedDiffState.value = newState
    } }

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .background(StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.backgroundColor, shape)
        .border(
          StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderWidth,
          StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderColor,
          shape
        ),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Starts collapsed. Both flags are saved per block index.
      var expanded by rememberSaveable(codeBlockTag.index) { mutableStateOf(false) }
      // Set only by CollapsingHeightColumn through onCanCollapse. Header and the sticky button
      // read it.
      var canExpand by rememberSaveable(codeBlockTag.index) { mutableStateOf(false) }

      Header(
        message,
        chunk,
        codeBlockTag.header,
        iconButtonActions,
        chunk.isFinished,
        projectProvider,
        showFormattedDiffState.value,
        onToggleFormattedDiff,
        fileInfo,
        expanded,
        canExpand,
      ) { expanded = !expanded }

      // Reuses the border color and width so the divider matches the outer frame.
      Divider(
        Orientation.Horizontal,
        Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderColor,
        thickness = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.borderWidth,
      )

      CollapsingHeightColumn(
        expanded = expanded,
        backgroundColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.backgroundColor,
        onCanCollapse = { canExpand = it },
        stickiness = {
          if (!expanded && canExpand) {
            // The sticky expand button appears only while collapsed and the content reports it can
            // expand. Otherwise nothing sticks.
            StickToBottom.StickyCollapseButton(
              alignment = Alignment.BottomEnd,
              tag = codeBlockTag.collapseButton,
              modifier = Modifier.testTag(codeBlockTag.collapseButton)
            ) { expanded = !expanded }
          } else {
            StickToBottom.None
          }
        },
        content = {
          Content(
            chunk,
            styling,
            showFormattedDiffState,
            projectProvider,
            codeBlockTag,
            formattedDiffRenderer
          )
        }
      )
    }

    // The chip toolbar waits until the chunk is finished, even when chip actions already exist.
    if (chipButtonActions.isNotEmpty() && chunk.isFinished) {
      BottomCodeActionToolbar(chipButtonActions, projectProvider, codeBlockTag.bottomActions)
    }
  }
}
