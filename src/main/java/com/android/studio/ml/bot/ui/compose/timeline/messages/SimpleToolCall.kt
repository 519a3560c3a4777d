package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.aiplugin.agents.Response

/** [toolCall] in an outline, its title over [content], collapsed until opened. */
@Composable
fun SimpleToolCall(
  toolCall: ComposeChunk.ToolCall<*>,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  var isCollapsed by rememberSaveable { mutableStateOf(true) }
  OutlinedToolCallUi(
    title = { ToolIconAndTitle(tool = toolCall, showIcon = true) },
    accessibilityExpandLabel = SmlBundle.message("sml.studiobot.timeline.agent.tool.expand"),
    accessibilityCollapseLabel = SmlBundle.message("sml.studiobot.timeline.agent.tool.collapse"),
    modifier = modifier,
    isCollapsed = isCollapsed,
    onCollapsedChange = { isCollapsed = it },
    toolContent = content,
  )
}

/** The text of a tool's response: its error for a failed call, else its status. */
internal fun Response.text(): String = error ?: status.orEmpty()
