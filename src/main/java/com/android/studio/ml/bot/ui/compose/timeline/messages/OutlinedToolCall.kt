package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.components.agent.getToolDisplayText
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose

/**
 * A composable function that renders an outlined tool call with a title based on the provided tool
 * call and its response.
 *
 * This is a convenience wrapper around [OutlinedToolCall] that automatically computes the title and
 * icon based on the provided [toolCall], falling back to the tool name and a generic icon.
 *
 * @param toolCall The tool call to be rendered.
 * @param toolCallTag Layout tags for the tool call.
 * @param modifier The modifier to be applied to the tool call.
 * @param isCollapsed Whether the tool call is collapsed.
 * @param onCollapsedChange Callback invoked when the collapsed state changes.
 * @param toolContent The content of the tool call to be displayed when expanded.
 */
@Composable
fun OutlinedToolCall(
  toolCall: ComposeChunk.ToolCall<*>,
  toolCallTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall,
  modifier: Modifier = Modifier,
  isCollapsed: Boolean,
  onCollapsedChange: (Boolean) -> Unit,
  toolContent: @Composable () -> Unit,
) {
  val toolResponse = toolCall.response
  // The response is a key so the title is recomputed once a response arrives for the same call.
  val title =
    remember(toolCall, toolResponse) {
      // Any exception while building the display text falls back to the plain tool name instead of
      // failing composition.
      try {
        getToolDisplayText(toolCall.tool, toolCall.parsedArgs, toolCall.response)
      } catch (_: Exception) {
        toolCall.tool.name
      }
    }
  val tool = toolCall.tool
  val toolIcon =
    remember(tool) {
      // Tools without an icon get the generic tool-call icon.
      toolCall.tool.icon?.icon ?: KeyedIcon(AgentCoreIconsCompose.ToolCalls.generic)
    }
  // This overload never supplies a title suffix or extra header action.
  OutlinedToolCall(
    icon = toolIcon,
    title = title,
    toolCallTag = toolCallTag,
    modifier = modifier,
    isCollapsed = isCollapsed,
    onCollapsedChange = onCollapsedChange,
    titleSuffix = null,
    extraAction = null,
    toolContent = toolContent,
  )
}

/**
 * A generic composable function that wraps tool content in an outlined container with a localized
 * expand/collapse header row.
 *
 * This function localizes the expand and collapse labels and delegates rendering to
 * [OutlinedToolCallUi].
 *
 * @param icon The optional tool icon to display.
 * @param title The title label for the tool call.
 * @param toolCallTag Layout tags for the tool call.
 * @param modifier The modifier to be applied to the tool call container.
 * @param isCollapsed Whether the tool call is collapsed.
 * @param onCollapsedChange Callback invoked when the collapsed state changes.
 * @param titleSuffix Optional composable to render after the title in the header.
 * @param extraAction Optional composable to render at the end of the header.
 * @param toolContent The content of the tool call to display.
 */
@Composable
fun OutlinedToolCall(
  icon: KnownIcon?,
  title: String,
  toolCallTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall?,
  modifier: Modifier = Modifier,
  isCollapsed: Boolean,
  onCollapsedChange: (Boolean) -> Unit,
  titleSuffix: @Composable (() -> Unit)? = null,
  extraAction: @Composable (() -> Unit)? = null,
  toolContent: @Composable () -> Unit,
) {
  // The expand and collapse labels are resolved here so the UI layer receives already localized
  // strings.
  val accessibilityExpandLabel = SmlBundle.message("sml.studiobot.timeline.agent.tool.expand")
  val accessibilityCollapseLabel = SmlBundle.message("sml.studiobot.timeline.agent.tool.collapse")
  OutlinedToolCallUi(
    title = { collapsed ->
      ToolIconAndTitle(
        icon = icon,
        title = title,
        showExpandIcon = collapsed,
        modifier =
          if (toolCallTag != null) {
            // The header and the outer container both get toolCallTag.root.
            Modifier.padding(start = 2.dp).testTag(toolCallTag.root)
          } else {
            // The same start padding is used with or without a tag, so layout does not depend on
            // tagging.
            Modifier.padding(start = 2.dp)
          },
      )
    },
    accessibilityExpandLabel = accessibilityExpandLabel,
    accessibilityCollapseLabel = accessibilityCollapseLabel,
    modifier = if (toolCallTag != null) modifier.testTag(toolCallTag.root) else modifier,
    isCollapsed = isCollapsed,
    onCollapsedChange = onCollapsedChange,
    titleSuffix = titleSuffix,
    extraAction = extraAction,
    toolContent = toolContent,
  )
}
