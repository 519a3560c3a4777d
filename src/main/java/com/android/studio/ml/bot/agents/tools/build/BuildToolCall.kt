/*
 * Renders a build tool call in the agent timeline, dispatching on whether the handler is a live
 * Active build or a Restored one. The active path collects the handler's status flow into a
 * collapsible outlined card whose header shows the animated status and whose body streams console
 * output. Console text is debounced, trimmed to its tail and shown in a bottom-anchored scroll
 * area with a scroll-to-bottom button. The restored path shows only a compact row with the final
 * status. Collapse state lives in two saveable flags, and a user toggle stops the automatic
 * collapse on success.
 */
package com.android.studio.ml.bot.agents.tools.build

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollbarAdapter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.timeline.messages.LocalOutlinedToolCallColors
import com.android.studio.ml.bot.ui.compose.timeline.messages.OutlinedToolCall
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallContainer
import com.google.aiplugin.agents.ToolHandler

import icons.SmlIconsCompose

import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.minus
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.typography

/**
 * Console updates that arrive less than 500 ms apart are collapsed by debounce, so the text shown
 * changes only after output pauses for this long, and then to the latest value.
 */
private const val DEBOUNCE_MILLIS = 500L
/**
 * Number of trailing console characters kept: a 5,000-character log shows only its last 1,000
 * characters, and shorter text passes through unchanged.
 */
private const val TRIM_TO_SIZE = 1000

@Composable
internal fun <BuildTool> BuildToolCall(
  // LayoutTag
  chunkTag: ChunkWithIndex,
  toolHandler: BuildTool,
  modifier: Modifier = Modifier,
) where BuildTool : ToolHandler, BuildTool : BuildStateProvider {
  when (toolHandler) {
    is BuildStateProvider.Active -> ActiveBuildToolCall(chunkTag, toolHandler, modifier)
    is BuildStateProvider.Restored -> RestoredBuildToolCall(toolHandler, modifier)
  }
}

@Composable
internal fun <BuildTool> ActiveBuildToolCall(
  // LayoutTag
  chunkTag: ChunkWithIndex,
  toolHandler: BuildTool,
  modifier: Modifier = Modifier,
) where BuildTool : ToolHandler, BuildTool : BuildStateProvider.Active {
  val buildStatus by toolHandler.status.collectAsState()
  // Becomes true on the first manual toggle, and from then on the success effect below no longer
  // collapses the body, so the user's choice wins.
  var userChangedCollapseState by rememberSaveable { mutableStateOf(false) }
  var isBodyCollapsed by
    rememberSaveable {
      // Computed from the status at first composition only; later status changes reach the flag
      // through the LaunchedEffect below.
      mutableStateOf(
        when (buildStatus) {
          // Always collapse successes by default
          Status.FinishedSuccessfully -> true
          else -> false
        }
      )
    }

  // Collapse the body once the build succeeds, unless the user has toggled it
  LaunchedEffect(buildStatus) {
    // Only ever collapses and never expands, so a status change after success cannot reopen a body
    // the user closed.
    if (buildStatus == Status.FinishedSuccessfully && !userChangedCollapseState) {
      isBodyCollapsed = true
    }
  }

  // Construct LayoutTag
  val toolCallTag = ChunkWithIndex.ToolCall(chunkTag)

  OutlinedToolCall(
    icon = KeyedIcon(SmlIconsCompose.build),
    title =
      SmlBundle.message("sml.studiobot.timeline.agent.tool.build.title"),
    toolCallTag = toolCallTag,
    modifier = modifier,
    isCollapsed = isBodyCollapsed,
    onCollapsedChange = { isCollapsed ->
      userChangedCollapseState = true
      isBodyCollapsed = isCollapsed
    },
    null,
    {
      // Collecting again inside the header lambda lets the header recompose on its own when the
      // status changes.
      val buildStatus by toolHandler.status.collectAsState()
      Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        BuildStatus(buildStatus)
        Spacer(Modifier.requiredWidth(4.dp))
      }
    },
  ) {
    // The body receives the handler itself so it can read the console flow directly.
    BuildToolBody(toolHandler)
  }
}

@Composable
private fun <BuildTool> BuildToolBody(
  buildTool: BuildTool,
  modifier: Modifier = Modifier,
) where BuildTool : ToolHandler, BuildTool : BuildStateProvider.Active {
  // One scroll state is shared by the container, the scrim adapter, the scroll-to-bottom flag and
  // the button callback.
  val scrollState = rememberScrollState()
  val scrollAdapter =
    remember {
      ScrollbarAdapter(scrollState)
    }
  // With a reversed layout, being able to scroll backward means the view has moved away from the
  // newest output; structural equality recomposes readers only when this boolean flips.
  val canScrollToBottom by
    remember(scrollState) {
      derivedStateOf(structuralEqualityPolicy()) {
        scrollState.canScrollBackward
      }
    }
  // Starts as an empty string and restarts collection whenever buildTool changes; each emitted
  // value is the debounced, tail-trimmed console text.
  val consoleContent by
    produceState("", buildTool) {
      buildTool.consoleState
        .debounce(DEBOUNCE_MILLIS)
        .map { console -> console.takeLast(TRIM_TO_SIZE) }
        .collect { consoleText -> value = consoleText }
    }

  // Reverse layout anchors the content at the bottom, so the newest lines stay visible as text
  // grows; height is capped at 250 dp, and the scrim is drawn for the reversed direction.
  VerticallyScrollableContainer(
    modifier = Modifier
      .wrapContentHeight()
      .heightIn(max = 250.dp)
      .verticalScrollScrim(
        scrollAdapter,
        StudioBotComposeUi.Timeline.History.Message.BotResponse.background,
        isReverseLayout = true
      ),
    scrollState = scrollState,
    reverseLayout = true,
  ) {
      Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Reading consoleContent inside derivedStateOf means this value changes only when
        // emptiness flips, e.g. from "" to the first emitted output.
        val isConsoleEmpty by remember(buildTool) { derivedStateOf { consoleContent.isEmpty() } }
        val text = if (isConsoleEmpty) "Awaiting build output..." else consoleContent
        Text(
          modifier = Modifier.padding(6.dp),
          text = text,
          style = JewelTheme.editorTextStyle.copy(
            fontSize = JewelTheme.editorTextStyle.fontSize - 2.sp
          ),
        )
        val scope = rememberCoroutineScope()
        // Remembered on scope and scroll state so the button receives the same lambda instance
        // across recompositions.
        val onScrollToBottom: () -> Unit = remember(scope, scrollState) {
          {
            // The layout is reversed, so the bottom is at scroll offset 0
            scope.launch { scrollState.animateScrollTo(0) }
          }
        }
        // Overlaid in the top-end corner of the box, with the message background painted behind it
        // so console text does not show through the button.
        Toolbar(
          canScrollToBottom,
          onScrollToBottom,
          Modifier
            .align(Alignment.TopEnd)
            .padding(top = 8.dp, end = 8.dp)
            .background(StudioBotComposeUi.Timeline.History.Message.BotResponse.background),
        )
      }
  }
}

@Composable
internal fun <BuildTool> RestoredBuildToolCall(
  toolHandler: BuildTool,
  modifier: Modifier = Modifier,
) where BuildTool : ToolHandler, BuildTool : BuildStateProvider.Restored {
  // A restored handler still exposes a status flow, and its current value picks the row shown on
  // the right.
  val buildStatus by toolHandler.status.collectAsState()

  ToolCallContainer(modifier = modifier) {
    Row(
      modifier =
        Modifier.fillMaxWidth().heightIn(min = JewelTheme.iconButtonStyle.metrics.minSize.height),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(SmlIconsCompose.build, null, Modifier.size(16.dp))
        Text("Build", style = JewelTheme.typography.medium)
      }
      // Here Unknown gets a warning icon and its own title, while BuildStatus would show Unknown
      // as a build in progress.
      when (buildStatus) {
        Status.Unknown ->
          ToolIconAndTitle(
            iconKey = SmlIconsCompose.warning,
            title = "Unknown build status",
            false,
            isFocused = true,
          )
        else -> BuildStatus(buildStatus)
      }
    }
  }
}

@Composable
internal fun BuildStatus(status: Status, modifier: Modifier = Modifier) {
  // Animates the transition whenever the status changes, for example from Waiting to
  // FinishedSuccessfully.
  AnimatedContent(
    targetState = status,
    contentAlignment = Alignment.CenterStart,
    modifier = modifier,
  ) { state ->
    when (state) {
      // Shows the in-progress title without a progress indicator, unlike Waiting.
      Status.Unknown -> ToolIconAndTitle(title = "Build in progress", isFocused = true)
      // Waiting adds a progress indicator and uses the status name when it is non-null, otherwise
      // the generic in-progress title.
      Status.Waiting ->
        ToolIconAndTitle(
          progressIndicator = true,
          title = state.name ?: "Build in progress",
          isFocused = true,
        )
      // Finished states are not focused and tint their icon with the outlined tool call colour
      // from the composition local.
      Status.FinishedSuccessfully ->
        ToolIconAndTitle(
          title = "Build successful",
          iconKey = SmlIconsCompose.checkCircleOutline,
          isFocused = false,
          iconTint = LocalOutlinedToolCallColors.current.icon,
        )
      // Errors and outright failure share the same failed label and icon.
      Status.FinishedWithErrors, Status.Failed ->
        ToolIconAndTitle(
          title = "Build failed",
          iconKey = SmlIconsCompose.deleteDangerous,
          isFocused = false,
          iconTint = LocalOutlinedToolCallColors.current.icon,
        )
      Status.Interrupted ->
        ToolIconAndTitle(
          title = "Build cancelled",
          iconKey = SmlIconsCompose.deleteHexagon,
          isFocused = false,
          iconTint = LocalOutlinedToolCallColors.current.icon,
        )
    }
  }
}

@Composable
internal fun Toolbar(
  canScrollToBottom: Boolean,
  onScrollToBottom: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The button fades in only while the view is scrolled away from the newest output and fades
    // out once it is back at offset 0.
    AnimatedVisibility(
      visible = canScrollToBottom,
      enter = fadeIn(),
      exit = fadeOut(),
    ) {
      Tooltip({ Text("Scroll to Bottom") }) {
        IconActionButton(
          key = SmlIconsCompose.scrollDown,
          contentDescription = "Scroll to Bottom",
          onClick = { onScrollToBottom() },
        )
      }
    }
  }
}
