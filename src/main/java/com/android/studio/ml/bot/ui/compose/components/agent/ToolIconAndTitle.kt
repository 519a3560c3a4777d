package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * The title of [tool], as its running or completed text, after its icon when [showIcon] (the
 * generic tool icon for a tool without one).
 */
@Composable
fun ToolIconAndTitle(
  tool: ComposeChunk.ToolCall<*>,
  showIcon: Boolean,
  modifier: Modifier = Modifier,
) {
  val title = getToolDisplayText(tool.tool, tool.parsedArgs, tool.response)
  val icon = tool.tool.icon?.icon ?: KeyedIcon(AgentCoreIconsCompose.ToolCalls.generic)
  ToolIconAndTitle(icon = if (showIcon) icon else null, title = title, modifier = modifier)
}

/**
 * A tool call's [icon] and [title] in one row, with a chevron after the title when
 * [showExpandIcon] is set (the call's body is collapsed). [isFullWidth] lets the row fill the
 * width; [animateEntry] fades it in.
 */
@Composable
fun ToolIconAndTitle(
  icon: KnownIcon?,
  title: String,
  showExpandIcon: Boolean = false,
  modifier: Modifier = Modifier,
  isFullWidth: Boolean = false,
  animateEntry: Boolean = false,
) {
  val visible = remember { MutableTransitionState(!animateEntry).apply { targetState = true } }
  AnimatedVisibility(visibleState = visible, enter = fadeIn()) {
    ToolTitleRow(
      title = title,
      modifier = if (isFullWidth) modifier.fillMaxWidth() else modifier,
      color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
      showExpandIcon = showExpandIcon,
    ) {
      icon?.let { KnownIcon(it, Modifier.size(16.dp)) }
    }
  }
}

/**
 * A tool call's [icon] and [title] in one row; an [iconActive] call is drawn in the normal text
 * colour, a finished one in the tool colour. [progressIndicator] shows a spinner in place of the
 * icon.
 */
@Composable
fun ToolIconAndTitle(
  icon: IconKey?,
  title: String,
  iconActive: Boolean = false,
  modifier: Modifier = Modifier,
  italicized: Boolean = false,
  progressIndicator: Boolean = false,
  iconTint: Color = Color.Unspecified,
) {
  val color =
    if (iconActive) JewelTheme.globalColors.text.normal
    else StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
  ToolTitleRow(title = title, modifier = modifier, color = color, italic = italicized) {
    when {
      progressIndicator -> CircularProgressIndicator(Modifier.size(16.dp))
      icon != null -> Icon(icon, contentDescription = null, Modifier.size(16.dp), tint = iconTint)
    }
  }
}

/**
 * The form of [ToolIconAndTitle] the build tool call uses: [iconKey] tinted with [iconTint], or a
 * spinner while [progressIndicator] is set; an [isFocused] title is drawn in the normal text
 * colour.
 */
@Composable
fun ToolIconAndTitle(
  iconKey: IconKey? = null,
  title: String,
  progressIndicator: Boolean = false,
  isFocused: Boolean = false,
  iconTint: Color = Color.Unspecified,
  modifier: Modifier = Modifier,
) {
  ToolIconAndTitle(
    icon = iconKey,
    title = title,
    iconActive = isFocused,
    modifier = modifier,
    progressIndicator = progressIndicator,
    iconTint = iconTint,
  )
}

@Composable
private fun ToolTitleRow(
  title: String,
  modifier: Modifier,
  color: Color,
  italic: Boolean = false,
  showExpandIcon: Boolean = false,
  icon: @Composable () -> Unit,
) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    icon()
    Text(
      text = title,
      modifier = Modifier.weight(1f, fill = false),
      color = color,
      fontStyle = if (italic) FontStyle.Italic else null,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = JewelTheme.typography.medium,
    )
    if (showExpandIcon) {
      Icon(AllIconsKeys.General.ChevronDown, contentDescription = null, Modifier.size(16.dp))
    }
  }
}
