package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

/** The colours the parts of an outlined tool call draw with. */
@Immutable
data class OutlinedToolCallColors(val icon: Color)

/** The colours of the outlined tool call around the current composable. */
val LocalOutlinedToolCallColors =
  compositionLocalOf { OutlinedToolCallColors(icon = Color.Unspecified) }

/**
 * A tool call in a rounded outline: a header row that toggles the body (the [title], given
 * whether the body is collapsed, then [titleSuffix], and [extraAction] at the end) and, while
 * not [isCollapsed], a divider and [toolContent].
 */
@Composable
fun OutlinedToolCallUi(
  title: @Composable RowScope.(collapsed: Boolean) -> Unit,
  accessibilityExpandLabel: String,
  accessibilityCollapseLabel: String,
  modifier: Modifier = Modifier,
  isCollapsed: Boolean,
  onCollapsedChange: (Boolean) -> Unit,
  titleSuffix: @Composable (() -> Unit)? = null,
  extraAction: @Composable (() -> Unit)? = null,
  toolContent: @Composable () -> Unit,
) {
  val tool = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool
  val shape = RoundedCornerShape(tool.cornerSize)
  val colors = OutlinedToolCallColors(icon = tool.foregroundColor)
  CompositionLocalProvider(LocalOutlinedToolCallColors provides colors) {
    Column(
      modifier
        .fillMaxWidth()
        .border(tool.borderWidth, tool.borderColor, shape)
        .background(StudioBotComposeUi.Timeline.History.Message.BotResponse.background, shape)
    ) {
      val label = if (isCollapsed) accessibilityExpandLabel else accessibilityCollapseLabel
      Row(
        modifier =
          Modifier.fillMaxWidth()
            .clickable(onClickLabel = label) { onCollapsedChange(!isCollapsed) }
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        title(isCollapsed)
        titleSuffix?.invoke()
        Spacer(Modifier.weight(1f))
        extraAction?.invoke()
      }
      if (!isCollapsed) {
        Divider(Orientation.Horizontal, Modifier.fillMaxWidth(), color = tool.borderColor)
        Box(Modifier.fillMaxWidth()) { toolContent() }
      }
    }
  }
}

/** A tool call's row in the tool outline, without a body. */
@Composable
fun ToolCallContainer(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  val tool = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool
  val shape = RoundedCornerShape(tool.cornerSize)
  Box(
    modifier.border(tool.borderWidth, tool.borderColor, shape).padding(4.dp),
    contentAlignment = Alignment.CenterStart,
  ) {
    content()
  }
}
