/*
 * Picks how each chunk of a reply is drawn by its kind: markdown text, code blocks with actions,
 * tool call cards or plan steps. Tool calls are sorted again by their handler's type. The shell
 * and single-file edit handlers get their own cards. Any other handler gets the default card, with
 * an approval panel when it asks for approval.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.tools.execute.v1.RunShellCommandToolCallV1
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.LocalComposeTimelineController
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.intellij.ide.BrowserUtil
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/**
 * Shows [chunk] of [message], tagged by [chunkTag]: markdown, a code block with its actions (told
 * to [onShowActions] and [onDisposeActions]), a tool call card (the file edit and shell cards
 * for their tools) or a plan step.
 */
@OptIn(ExperimentalJewelApi::class)
@Composable
fun ChunkRenderer(
  message: ComposeMessage,
  chunk: ComposeChunk,
  chunkTag: ChunkWithIndex,
  studioBotFlags: StudioBotFlags,
  projectProvider: ProjectProvider,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
  modifier: Modifier = Modifier,
) {
  when (chunk) {
    is ComposeChunk.Text ->
      Markdown(chunk.markdown, modifier.testTag(chunkTag.root), onUrlClick = BrowserUtil::browse)
    is ComposeChunk.Code -> {
      // The index counts only code chunks, so it is the block's place among code blocks, not among
      // all chunks. In Text, Code A, Text, Code B, block B gets 1.
      val index = message.chunks.filterIsInstance<ComposeChunk.Code>().indexOf(chunk)
      // remember(index) keeps the same tag object until the block's index changes.
      CodeBlockWithActions(
        chunk,
        message,
        projectProvider,
        MarkdownStyling.default().code.fenced,
        remember(index) { ChunkWithIndex.CodeBlockWithIndex(index) },
        onShowActions,
        onDisposeActions,
        modifier,
      )
    }
    is ComposeChunk.ToolCall<*> -> ToolCallRenderer(chunk, chunkTag, modifier)
    is PlanStepChunk ->
      PlanStep(
        message,
        chunk,
        chunkTag,
        studioBotFlags,
        projectProvider,
        onShowActions,
        onDisposeActions,
        modifier,
      )
  }
}

/** The card of [toolCall]: the tool's own card where it has one, else the default one. */
@Composable
private fun ToolCallRenderer(
  toolCall: ComposeChunk.ToolCall<*>,
  chunkTag: ChunkWithIndex,
  modifier: Modifier,
) {
  when (val handler = toolCall.toolHandler) {
    is RunShellStateProviderV1 -> RunShellCommandToolCallV1(chunkTag, handler, modifier)
    is SingleFileEditHandler -> {
      // This is null when no timeline controller is provided, no session info is active, or its
      // value is null. The edit card's metadata then has a null trajectoryId.
      val sessionId = LocalComposeTimelineController.current?.activeSessionInfo?.value?.sessionId
      val metadata = SmlMetadata(trajectoryId = sessionId)
      SingleFileEditToolCall(handler, toolCall.id, metadata, chunkTag, modifier)
    }
    else ->
      Column(
        modifier.testTag(ChunkWithIndex.ToolCall(chunkTag).root),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        DefaultToolCall(toolCall)
        // The approval panel shows under the default card only for handlers that implement
        // ToolHandlerWithApproval.
        if (handler is ToolHandlerWithApproval) PermissionApprovalPanel(handler)
      }
  }
}
