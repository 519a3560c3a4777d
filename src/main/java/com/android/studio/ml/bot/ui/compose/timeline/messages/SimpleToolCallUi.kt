/*
 * Wraps OutlinedToolCallUi with its own saveable collapsed flag and a title row made of the icon
 * followed by the title. The expand and collapse accessibility labels come from SmlBundle.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle

/**
 * A tool call in an outline: its [icon] (told whether the call is opened) and [title], over
 * [expandedContent] once opened; it starts opened.
 */
@Composable
fun SimpleToolCallUi(
  icon: @Composable (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  title: @Composable () -> Unit,
  expandedContent: @Composable () -> Unit,
) {
  // rememberSaveable keeps the flag across recomposition. Its initial value of false means the
  // call starts open.
  var isCollapsed by rememberSaveable { mutableStateOf(false) }
  OutlinedToolCallUi(
    title = { collapsed ->
      Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // OutlinedToolCallUi passes whether the body is collapsed, and the icon is told the
        // inverse, so it receives true while the call is open.
        icon(!collapsed)
        title()
      }
    },
    accessibilityExpandLabel = SmlBundle.message("sml.studiobot.timeline.agent.tool.expand"),
    accessibilityCollapseLabel = SmlBundle.message("sml.studiobot.timeline.agent.tool.collapse"),
    modifier = modifier,
    isCollapsed = isCollapsed,
    onCollapsedChange = { isCollapsed = it },
    toolContent = expandedContent,
  )
}
