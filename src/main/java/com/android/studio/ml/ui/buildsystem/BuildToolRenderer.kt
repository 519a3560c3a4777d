/*
 * Renders a build tool call as a collapsible card whose header shows the build status and whose
 * body shows the latest console output. BuildToolCall owns the collapse state and reads the status
 * from the shared BuildOutputState. BuildToolBody reads the console lines from that same state.
 * The card closes itself when the build succeeds, unless the user has already toggled it. The body
 * keeps a trimmed copy of the output, shows it in a mirrored scroll container, and overlays a
 * toolbar that jumps back to the newest text.
 */
package com.android.studio.ml.ui.buildsystem

import androidx.compose.foundation.ScrollbarAdapter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.android.studio.ml.bot.agents.tools.build.BuildStatus
import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.bot.agents.tools.build.Toolbar
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.timeline.messages.OutlinedToolCallUi
import icons.SmlIconsCompose
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.minus

private const val DEBOUNCE_MILLIS = 500L

private const val TRIM_TO_SIZE = 1000

@Composable
fun BuildToolCall(buildOutputState: BuildOutputState, modifier: Modifier = Modifier) {
  val buildStatus = buildOutputState.status
  // Once the user toggles the card, this stays true, so later status changes no longer collapse it
  // automatically.
  var userChangedCollapseState by rememberSaveable { mutableStateOf(false) }
  // Starts collapsed if the build had already succeeded when first composed, so a finished call is
  // not shown open.
  var isBodyCollapsed by rememberSaveable { mutableStateOf(buildStatus == Status.FinishedSuccessfully) }

  // Reruns whenever the status value changes; it only ever collapses the card and never expands
  // it.
  LaunchedEffect(buildStatus) {
    if (buildStatus == Status.FinishedSuccessfully) {
      if (!userChangedCollapseState) {
        // auto close build tool call
        isBodyCollapsed = true
      }
    }
  }

  val title = SmlBundle.message("sml.studiobot.timeline.agent.tool.build.title")
  val expandText = SmlBundle.message("sml.studiobot.timeline.agent.tool.expand")
  val collapseText = SmlBundle.message("sml.studiobot.timeline.agent.tool.collapse")

  // Both the header toggle and the success effect write isBodyCollapsed, and only the toggle path
  // sets userChangedCollapseState.
  OutlinedToolCallUi(
    title = { collapsed ->
      ToolIconAndTitle(
        icon = KeyedIcon(SmlIconsCompose.build),
        title = title,
        showExpandIcon = collapsed,
        modifier = Modifier.padding(start = 2.dp),
      )
    },
    accessibilityExpandLabel = expandText,
    accessibilityCollapseLabel = collapseText,
    modifier = modifier.heightIn(max = 250.dp),
    isCollapsed = isBodyCollapsed,
    onCollapsedChange = {
      userChangedCollapseState = true
      isBodyCollapsed = it
    },
    titleSuffix = {
      val buildStatus = buildOutputState.status
      Row {
        // Reads the status again inside the header lambda, so the label follows the current state.
        BuildStatus(buildStatus)
        Spacer(Modifier.requiredWidth(4.dp))
      }
    },
    toolContent = {
      BuildToolBody(buildOutputState)
    })
}

@Composable
private fun BuildToolBody(buildOutputState: BuildOutputState, modifier: Modifier = Modifier) {
  // This scroll state is shared by the container, the scrim adapter and the toolbar, so they all
  // see the same offset.
  val scrollState = rememberScrollState()
  val scrollAdapter = remember { ScrollbarAdapter(scrollState) }
  // The structural equality policy means readers recompose only when the boolean flips, not on
  // every scroll pixel.
  val canScrollToBottom by remember(scrollState) {
    derivedStateOf(structuralEqualityPolicy()) {
      scrollState.canScrollBackward
    }
  }
  val consoleState = buildOutputState.consoleState

  // Keyed on the consoleState instance: each new instance restarts the producer and copies its
  // tail. It starts as an empty list, so the placeholder shows until the first copy.
  val rememberConsoleState by produceState(emptyList(), consoleState) {
    value = buildOutputState.consoleState.takeLast(TRIM_TO_SIZE)
  }

  Box(Modifier.fillMaxWidth()) {
    // Reverse layout is passed to both the container and the scrim so they agree on which end offset
    // 0 refers to.
    VerticallyScrollableContainer(
      modifier = Modifier
        .wrapContentHeight()
        .heightIn(max = 250.dp)
        .verticalScrollScrim(
          adapter = scrollAdapter,
          backgroundColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.background,
          isReverseLayout = true,
        ),
      scrollState = scrollState,
      reverseLayout = true,
    ) {
      // Recomputed only when the trimmed list instance changes.
      val isConsoleEmpty by remember (rememberConsoleState) {
        derivedStateOf {
          rememberConsoleState.isEmpty()
        }
      }

      // Shows the lines joined by newlines, 2sp smaller than the editor font.
      Text(
        text =
          if (isConsoleEmpty) "Awaiting build output..."
          else rememberConsoleState.joinToString("\n"),
        modifier =
          Modifier.padding(6.dp),
        style = JewelTheme.editorTextStyle.copy(fontSize = JewelTheme.editorTextStyle.fontSize - 2.sp),
      )
    }

    // animateScrollTo suspends, so the click handler launches it in a scope tied to this
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // Drawn after the container inside the Box, so it sits on top of the output at the top-end
    // corner with an opaque background.
    Toolbar(
      canScrollToBottom = canScrollToBottom,
      onScrollToBottom = {
        coroutineScope.launch {
          // canScrollToBottom tracks canScrollBackward, so the bottom is offset 0
          scrollState.animateScrollTo(0)
        }
      },
      modifier =
        Modifier
          .align(Alignment.TopEnd)
          .padding(top = 8.dp, end = 8.dp)
          .background(StudioBotComposeUi.Timeline.History.Message.BotResponse.background),
    )
  }
}
