/*
 * Draws a shell-command tool call in the agent timeline as a collapsible card with a terminal body
 * and a status bar. RunShellCommandToolCall chooses the active or restored view from the handler's
 * type, its restored flag and its status. Both views share one TerminalState per handler, which
 * getOrCreateTerminalState caches in the handler's uiState map and which is tied to the history
 * disposable. The active view attaches the live tty connector, expands an approved waiting command
 * after five seconds unless the user has toggled it, and runs the typed command line on Enter. The
 * restored view connects saved output instead.
 */
package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.messages.OutlinedToolCallUi
import com.android.studio.ml.bot.ui.compose.timeline.querybox.TooltipContainer
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider.Restored
import com.google.aiplugin.agents.tools.execute.Status
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import com.google.studiobot.ui.trajectory.LocalHistoryDisposable
import com.intellij.openapi.util.Disposer
import icons.SmlIconsCompose
import java.time.Duration
import java.time.Instant
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.focusOutline
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.linkStyle
import org.jetbrains.jewel.ui.typography

/**
 * Key under which a handler's TerminalState is kept in its uiState map. The active and restored
 * views of one handler, and repeated calls to getOrCreateTerminalState, therefore find the same
 * instance.
 */
private const val TERMINAL_STATE_KEY = "com.android.studio.ml.terminalState.v2"

@Composable
fun RunShellCommandToolCall(
  toolHandler: RunShellStateProvider,
  modifier: Modifier = Modifier,
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex? = null,
) {
  // Status is collected here only to choose between the two views; each view collects it again for
  // its own drawing.
  val status by toolHandler.status.collectAsState()
  val activeHandler = toolHandler as? RunShellStateProvider.Active
  // Show the restored view when the status is neither Waiting nor Unknown, or when the handler has
  // no active form.
  if (activeHandler == null || (toolHandler.isRestored && status != Status.Waiting && status != Status.Unknown)) {
    // Reached when the handler is not Active, or when it is restored and its status has moved past
    // Waiting and Unknown. For example, a restored Active handler with status Finished gets the
    // read-only view, while one still Waiting stays on the active view.
    RestoredRunShellCommandToolCall(
      chunkTag,
      toolHandler as RunShellStateProvider.Restored,
      modifier,
    )
  } else {
    // The private three-argument overload is chosen here because chunkTag is passed first; the
    // one-argument internal overload further down is a different view.
    ActiveRunShellCommandToolCall(
      chunkTag,
      activeHandler,
      modifier,
    )
  }
}

/**
 * Returns the cached terminal for this handler, or builds a new one when none is stored or the
 * stored one is closed. A restored handler with non-empty output gets that output connected at
 * once. If the terminal already exists but is unconnected, the output is connected on a later
 * call. Empty output never connects anything.
 */
fun RunShellStateProvider.getOrCreateTerminalState(): TerminalState {
  // Synchronize on the uiState object to avoid races when multiple threads
  // access this state concurrently.
  synchronized(uiState) {
    // A missing key and a value of another type both give null here, and both lead to a fresh
    // terminal.
    var state = (uiState[TERMINAL_STATE_KEY] as? TerminalState)
    if (state == null || state.isClosed) {
      // Create terminal with standard dimensions.
      state = TerminalState(150, 24)
      // Overwrites any closed terminal stored under the same key.
      uiState.put(TERMINAL_STATE_KEY, state)
      if (this is RunShellStateProvider.Restored && output.isNotEmpty()) {
        state.connect(RestoredTtyConnector(output))
      }
    } else if (this is RunShellStateProvider.Restored && output.isNotEmpty() && !state.isConnected) {
      // Restored output may arrive after the terminal was initialized.
      state.connect(RestoredTtyConnector(output))
    }
    return state
  }
}

/**
 * remember is keyed on toolHandler, so recompositions with the same handler reuse one instance and
 * a new handler gets its own lookup. Disposer.register makes the terminal a child of the history
 * disposable, so disposing the history also disposes the terminal.
 */
@Composable
private fun rememberTerminalState(toolHandler: RunShellStateProvider): TerminalState {
  val historyDisposable = LocalHistoryDisposable.current
  return remember(toolHandler) {
    toolHandler.getOrCreateTerminalState().also {
      Disposer.register(historyDisposable, it)
    }
  }
}

// Draws a shell-command tool call that is still active: it tracks status, approval and the
// terminal, expands the body after a delay once approved, and lays out the tool's header and body.
@Composable
private fun ActiveRunShellCommandToolCall(
  chunkTag: ChunkWithIndex?,
  toolHandler: RunShellStateProvider.Active,
  modifier: Modifier = Modifier
) {
  // state carries the approval status; both flows are collected so that a change in either
  // recomposes the view.
  val status by toolHandler.status.collectAsState()
  val state by toolHandler.state.collectAsState()

  // Expand the output when the command is approved and has been waiting for 5 seconds, unless
  // the user has already expanded or collapsed it themselves.
  val approvalStatus = state.approvalStatus
  // Only read as the status label; while it is null, the status name is shown instead.
  var statusMessage by remember { mutableStateOf<String?>(null) }
  // Starts collapsed and survives recreation through rememberSaveable; hasManuallySetCollapsed
  // likewise remembers that the user has toggled the body.
  var isCollapsed by rememberSaveable { mutableStateOf(true) }
  var hasManuallySetCollapsed by rememberSaveable { mutableStateOf(false) }

  // Keyed on status and approval, so a change in either cancels a pending delay and restarts the
  // check. For example, an AutoApproved command that is Waiting expands after five seconds, but if
  // it turns Finished after three seconds the effect is cancelled and the body stays collapsed. An
  // approval that is still null counts as allowed; Rejected and AskForPermission never expand the
  // body here.
  LaunchedEffect(status, approvalStatus) {
    val canCollapse =
      approvalStatus == null ||
        approvalStatus == ApprovalStatus.ManuallyApproved ||
        approvalStatus == ApprovalStatus.AutoApproved
    if (canCollapse && status == Status.Waiting) {
      delay(5.seconds)
      // Read after the delay, so a toggle the user makes during the five seconds still wins.
      if (!hasManuallySetCollapsed) {
        isCollapsed = false
      }
    }
  }

  // Wraps the chunk tag in its tool-call form. It stays null when no tag is given, and the card
  // then gets no test tag.
  val messageChunkTag =
    chunkTag?.let { com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall(it) }
  // Null until a live connection exists; the terminal is started only once a connector arrives.
  val ttyConnector by toolHandler.ttyConnector.collectAsState()
  val terminalState = rememberTerminalState(toolHandler)

  // Runs again whenever the terminal or the connector changes. Each run attaches the connector and
  // starts the terminal. onDispose closes the terminal when the view leaves composition and before
  // each rerun.
  DisposableEffect(terminalState, ttyConnector) {
    val connector = ttyConnector
    if (connector != null) {
      terminalState.setTtyConnector(connector)
      terminalState.start()
    }
    onDispose { terminalState.close() }
  }

  // The focus outline reuses the card's corner size so that it follows the rounded shape.
  val toolCornerSize = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.cornerSize

  Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // The outline is shown from the terminal display's window-focus state.
    ShellCommandOutlinedToolCall(
      toolHandler = toolHandler,
      toolCallTag = messageChunkTag,
      isCollapsed = isCollapsed,
      modifier =
        Modifier.focusOutline(
          terminalState.display.isWindowFocused(),
          RoundedCornerShape(toolCornerSize),
        ),
      onCollapsedChange = { collapsed ->
        // Once the user toggles the window, don't change it for them.
        hasManuallySetCollapsed = true
        isCollapsed = collapsed
      },
      {
        Text(statusMessage ?: status.toString())
      },
    ) {
      // Pressing Enter sends the command line parsed from the terminal to runCommand, marked as
      // requested by the user.
      TerminalScreenImpl(
        state = terminalState,
        modifier =
          Modifier.fillMaxWidth().focusTarget().enterKeyListener {
            toolHandler.runCommand(
              command = terminalState.commandLineParser.commandLine,
              isUserRequested = true,
            )
          },
      )
    }

    // A rejected approval adds a separate status row under the card; the card itself is still
    // drawn.
    if (approvalStatus == ApprovalStatus.Rejected) {
      ToolIconAndTitle(
        icon = AllIconsKeys.Status.FailedInProgress,
        title = "User rejected running command",
        iconActive = true,
        modifier = Modifier.padding(start = 8.dp),
        true,
      )
    }
  }
}

@Composable
private fun RestoredRunShellCommandToolCall(
  chunkTag: ChunkWithIndex?,
  toolHandler: Restored,
  modifier: Modifier = Modifier,
) {
  // Stays null when no chunk tag is given, and then the card is not tagged.
  val toolCallTag = chunkTag?.let { ChunkWithIndex.ToolCall(it) }
  val terminalState = rememberTerminalState(toolHandler)
  // Restored cards start collapsed, and unlike the active view nothing expands them automatically.
  val isBodyCollapsed = rememberSaveable { mutableStateOf(true) }
  // Replays the restored output into the terminal when it is not connected yet.
  LaunchedEffect(toolHandler.output) {
    // The isConnected test keeps output that getOrCreateTerminalState has already connected from
    // being connected a second time. Keying on the output reruns this check when restored output
    // changes.
    if (toolHandler.output.isNotEmpty() && !terminalState.isConnected) {
      terminalState.connect(RestoredTtyConnector(toolHandler.output))
    }
  }
  // No extraAction is passed, so the restored card shows no status label in its header.
  ShellCommandOutlinedToolCall(
    toolHandler = toolHandler,
    toolCallTag = toolCallTag,
    isCollapsed = isBodyCollapsed.value,
    modifier =
      modifier.focusOutline(
        terminalState.display.isWindowFocused(),
        RoundedCornerShape(StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.cornerSize),
      ),
    onCollapsedChange = { isBodyCollapsed.value = it },
  ) {
    TerminalWidget(
      terminalState = terminalState,
      toolHandler = toolHandler,
      modifier =
        Modifier.fillMaxWidth().actionFocus(terminalState.display.isWindowFocused()),
    )
  }
}

@Composable
private fun ShellCommandOutlinedToolCall(
  toolHandler: RunShellStateProvider,
  toolCallTag: ChunkWithIndex.ToolCall?,
  isCollapsed: Boolean,
  modifier: Modifier = Modifier,
  onCollapsedChange: (Boolean) -> Unit,
  extraAction: @Composable (() -> Unit)? = null,
  toolContent: @Composable () -> Unit,
) {
  // Adapts OutlinedToolCallUi with the shell header as the title and the expand and collapse
  // accessibility labels from SmlBundle. The root test tag is added only when a tag exists. The
  // caller owns the collapsed state and changes it only through onCollapsedChange.
  OutlinedToolCallUi(
    title = {
      outlinedToolHeader(
        toolHandler = toolHandler,
        isCollapsed = it,
      )
    },
    accessibilityExpandLabel = SmlBundle.message("sml.studiobot.timeline.agent.tool.expand"),
    accessibilityCollapseLabel = SmlBundle.message("sml.studiobot.timeline.agent.tool.collapse"),
    modifier = if (toolCallTag != null) modifier.testTag(toolCallTag.root) else modifier,
    isCollapsed = isCollapsed,
    onCollapsedChange = onCollapsedChange,
    extraAction = extraAction,
    toolContent = toolContent,
  )
}

// Draws the header row of a shell command tool call: the shell
// icon, the description and the main command names.
@Composable
private fun ShellCommandHeader(
  toolHandler: RunShellStateProvider,
  isCollapsed: Boolean,
  modifier: Modifier = Modifier,
) {
  // Recomputed only when the command or the shell changes, not on every recomposition.
  val mainShellCommandNames = remember(toolHandler.command, toolHandler.shell) {
    getMainShellCommandNames(toolHandler.command, toolHandler.shell)
  }

  // Collapsed headers use the tool foreground color; expanded ones use normal text color.
  val contentColor =
    if (isCollapsed) {
      StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
    } else {
      JewelTheme.globalColors.text.normal
    }
  val textStyle = JewelTheme.typography.medium
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Dimmed when collapsed.
    KnownIcon(BasicToolIcon.SHELL.icon, Modifier.size(16.dp).alpha(if (isCollapsed) 0.7f else 1f))
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // A Row measures unweighted children first, so the command names keep their width. This
      // weighted description takes the space that is left and is cut short with an ellipsis. A
      // blank description falls back to a fixed label.
      Text(
        text = toolHandler.description.ifBlank { "Run terminal command" },
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = textStyle,
        modifier = Modifier.weight(1f, fill = false),
        color = contentColor,
      )
      // Omitted when no main command names are found.
      if (mainShellCommandNames.isNotBlank()) {
        val shellTextStyle = JewelTheme.typography.consoleTextStyle
        // Console font at the header's medium size, with the console line height dropped in favour
        // of Unspecified.
        val fontSize = remember(shellTextStyle, textStyle) {
          shellTextStyle.copy(fontSize = textStyle.fontSize, lineHeight = TextUnit.Unspecified)
        }
        InfoText(
          text = mainShellCommandNames,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = fontSize,
        )
      }
    }
  }
}

@Composable
private fun ExpandedShellCommandText(command: String) {
  val smallTextStyle = JewelTheme.typography.small
  val consoleStyle = JewelTheme.typography.consoleTextStyle
  // Console font at small size, in bold and with the small line height, so the full command reads
  // as code at caption size.
  val scaledConsoleStyle = remember(consoleStyle, smallTextStyle) {
      consoleStyle.copy(
          fontSize = smallTextStyle.fontSize,
          fontWeight = FontWeight.Bold,
          lineHeight = smallTextStyle.lineHeight
      )
  }
  // Padded on the sides and top only, so the terminal or spacer that follows sits directly below
  // it.
  Text(
    text = command,
    color = JewelTheme.globalColors.text.normal,
    style = scaledConsoleStyle,
    modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 8.dp),
  )
}

@Composable
private fun rememberShellToolLinkStyle(): LinkStyle {
  val linkStyle = JewelTheme.linkStyle
  val contentColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
  // Pressed and hovered colors come from the theme, and every other state uses the tool foreground
  // color, so the link blends with the surrounding text until it is hovered or pressed. Metrics,
  // icons and underline behavior are copied from the theme style.
  return remember(linkStyle, contentColor) {
    LinkStyle(
      colors =
        LinkColors(
          content = contentColor,
          contentDisabled = contentColor,
          contentFocused = contentColor,
          contentPressed = linkStyle.colors.contentPressed,
          contentHovered = linkStyle.colors.contentHovered,
          contentVisited = contentColor,
        ),
      metrics = linkStyle.metrics,
      icons = linkStyle.icons,
      underlineBehavior = linkStyle.underlineBehavior,
    )
  }
}

// Bottom bar of the shell command tool call: status line, approval text,
// output link, elapsed time and exit code.
@Composable
private fun ShellCommandBottomBar(
  toolHandler: RunShellStateProvider,
  startTime: Instant?,
  approvalRationale: String?,
  terminalState: TerminalState,
) {
  // Status, approval, exit code and exit code info are separate flows; each is collected so the
  // bar redraws when any of them changes.
  val status by toolHandler.status.collectAsState()
  val state by toolHandler.state.collectAsState()
  val approvalStatus = state.approvalStatus
  val exitCode by toolHandler.exitCode.collectAsState()
  val exitCodeInfo by toolHandler.exitCodeInfo.collectAsState()

  // Starts at zero, and only the ticking effect below changes it.
  var elapsedTime by remember { mutableStateOf(Duration.ZERO) }
  val clipboard = LocalClipboard.current
  val scope = rememberCoroutineScope()

  // Update elapsed time
  if (startTime != null && status == Status.Waiting) {
    // The effect exists only while this branch is composed. Once status leaves Waiting, the branch
    // drops out of composition and the loop is cancelled. It recomputes the time since startTime
    // about once a second, so a command started 65.4 s ago shows 65s, because java.time.Duration
    // seconds are whole seconds.
    LaunchedEffect(Unit) {
      while (true) {
        elapsedTime = Duration.between(startTime, Instant.now())
        delay(1000)
      }
    }
  }

  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Left part: status text and approval rationale.
    Row(
      modifier = Modifier.weight(1f, fill = false),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The left status text is skipped when the exit code is "0"; a null exit code still shows
      // it.
      if (exitCode != "0") {
        // For example, Finished outside the sandbox with exitCodeInfo.isError false gives
        // "Finished with non-standard result.", while isError true or no info gives "Ran terminal
        // command.". Waiting or Active outside a sandbox gives an empty string.
        val text = when (status) {
          Status.Waiting, Status.Active ->
            if (toolHandler.ranInSandbox) "Running in sandbox\u2026" else ""
          Status.Finished ->
            if (toolHandler.ranInSandbox) "Ran in sandbox (may be related to failure)."
            else if (exitCodeInfo?.isError == false) "Finished with non-standard result." else "Ran terminal command."
          Status.Failed ->
            if (toolHandler.ranInSandbox) "Failed (may be due to sandbox)."
            else "Failed."
          Status.Interrupted -> "Interrupted."
          Status.Unknown ->
            if (approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) "Waiting for permission..."
            else "Unknown status."
        }
        Text(
          text = text,
          modifier = Modifier.weight(1f, fill = false),
          color = JewelTheme.globalColors.text.info,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = JewelTheme.typography.small,
        )
      }
      // The approval section appears only when a rationale is given. The restored body passes
      // null, so it never appears there.
      if (approvalRationale != null) {
        Row(
          modifier = Modifier.weight(1f, fill = false),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
        ) {
          // Popup visibility is local to this row and resets when the row leaves composition.
          var showApprovalDetails by remember { mutableStateOf(false) }

          // The label depends on whether ExecutePermission recognises the rationale as its
          // already-approved message. The sentence is split into this label, the link and a
          // closing ")." text.
          val approvalString = if (ExecutePermission.isAlreadyApprovedCommandMessage(approvalRationale)) "Previously approved (" else "Auto approved ("
          Text(
            text = approvalString,
            modifier = Modifier.weight(1f, fill = false),
            color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = JewelTheme.typography.small,
          )

          Box(contentAlignment = Alignment.TopStart) {
            Link(
              text = "see details",
              onClick = { showApprovalDetails = true },
              textStyle = JewelTheme.typography.small.copy(textDecoration = TextDecoration.Underline),
              style = rememberShellToolLinkStyle(),
            )

            if (showApprovalDetails) {
              // A focusable popup anchored above the link and moved up 10 pixels; dismissing it
              // clears the flag.
              Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, -10),
                onDismissRequest = { showApprovalDetails = false },
                properties = PopupProperties(focusable = true),
              ) {
                Box(
                  modifier = Modifier
                    .background(JewelTheme.globalColors.panelBackground)
                    .padding(horizontal = 12.dp, vertical = 16.dp),
                  contentAlignment = Alignment.CenterStart,
                ) {
                  // SelectionContainer lets the user select and copy the rationale text.
                  SelectionContainer {
                    Text(
                      approvalRationale,
                      style = JewelTheme.typography.small,
                    )
                  }
                }
              }
            }
          }

          Text(
            text = ").",
            color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
            maxLines = 1,
            style = JewelTheme.typography.small,
          )
        }
      }
    }

    // Right part: View output/Resume and Exit code/Elapsed time.
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The right-hand actions appear only for end states. DisableSelection keeps their text out
      // of any surrounding selection.
      if (status == Status.Finished || status == Status.Failed || status == Status.Interrupted) {
        val highlightedStyle = rememberShellToolLinkStyle()
        DisableSelection {
          when {
            // The onClick launches a coroutine that copies the handler's command text with its
            // output to the clipboard; Interrupted instead offers a button that resumes the
            // session.
            status == Status.Finished || status == Status.Failed ->
              TerminalLink(terminalState = terminalState, onClick = {
                scope.launch {
                  copyShellCommandToClipboard(clipboard, toolHandler.commandTextWithOutput)
                }
              }) { modifier ->
                Text("View output", modifier = modifier, color = highlightedStyle.colors.content)
              }
            status == Status.Interrupted -> ShellToolButton(
              text = "Resume terminal session",
              onClick = {
                toolHandler.resume()
              },
            )
            else -> {}
          }
        }
      }

      // While waiting with a known start time, the elapsed seconds replace the icon and exit code.
      // Without a start time, as in the restored body, the else branch is always taken.
      if (status == Status.Waiting && startTime != null) {
        val consoleTextStyle = JewelTheme.typography.consoleTextStyle
        val smallTextStyle = JewelTheme.typography.small
        val commandNameTextStyle = remember(consoleTextStyle, smallTextStyle) {
          // Console font at the small text size, with line height left unspecified.
          consoleTextStyle.copy(fontSize = smallTextStyle.fontSize, lineHeight = TextUnit.Unspecified)
        }

        Text(
          text = "${elapsedTime.seconds}s",
          maxLines = 1,
          style = commandNameTextStyle,
        )
      } else {
        Row(
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // For example, Finished with isError false shows no icon, and Finished with an error or
          // without info shows the error icon. Interrupted shows a warning, and Unknown while
          // asking for permission shows nothing.
          val iconKey = when (status) {
            Status.Finished -> if (exitCodeInfo?.isError == false) null else SmlIconsCompose.errorInline
            Status.Failed -> SmlIconsCompose.errorInline
            Status.Interrupted -> SmlIconsCompose.warningInline
            Status.Unknown -> if (approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) null else SmlIconsCompose.warningInline
            else -> null
          }
          iconKey?.let {
            Icon(
              it,
              contentDescription = null,
              modifier = Modifier.size(16.dp),
            )
          }

          if (exitCode != null && exitCode != "0") {
            // The exitCodeInfo message wins when present. Otherwise a numeric code such as "137"
            // shows as "Exit code 137", and a non-numeric code is shown as it is.
            val displayMessage =
              exitCodeInfo?.message ?: exitCode?.let { if (it.toIntOrNull() != null) "Exit code $it" else it }
            Text(
              text = displayMessage ?: "",
              color = JewelTheme.globalColors.text.normal,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
              style = JewelTheme.typography.small,
            )
          }
        }
      }
    }
  }
}

/**
 * Builds clipboard text from an optional "# In <dir>:" header, the command, a blank line and the
 * trimmed terminal text. For example, directory "/app", command "ls" and output "a\nb\n" give "#
 * In /app:\nls\n\na\nb". A blank directory or the markers "(root)" and "(unknown)" leave the
 * header out.
 */
fun generateCopyText(command: String, directory: String, terminalState: TerminalState): String {
  val result = StringBuilder()

  // Build header with directory path
  if (directory.isNotBlank() && directory != "(root)" && directory != "(unknown)") {
    result.appendLine("# In $directory:")
  }

  // Add the command itself
  result.append(command)
  result.appendLine()
  result.appendLine()

  // Add the terminal output (the primary "result")
  result.append(terminalState.allText.trim())

  return result.toString()
}

/** Active view for the shell command tool call. */
@Composable
internal fun ActiveRunShellCommandToolCall(toolHandler: RunShellStateProvider.Active) {
  // This view's body starts expanded, and its flags use plain remember, so they reset whenever the
  // view is composed anew.
  val currentStatus by toolHandler.status.collectAsState()
  var statusMessage by remember { mutableStateOf("") }
  var isBodyCollapsed by remember { mutableStateOf(false) }
  var hasUserControlledCollapsedState by remember { mutableStateOf(false) }
  val terminalState = rememberTerminalState(toolHandler)
  val ttyConnector by toolHandler.ttyConnector.collectAsState()

  // Receives the expansion flag and the current status; onToggle records the user's choice and
  // flips the collapsed flag.
  ToolBodyContainer(
    isExpanded = !isBodyCollapsed,
    currentStatus,
    onToggle = {
      hasUserControlledCollapsedState = true
      isBodyCollapsed = !isBodyCollapsed
    },
  ) {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      ExpandedShellCommandText(toolHandler.command)

      // The terminal is drawn only once a connector exists; until then an 8dp spacer holds its
      // place.
      if (ttyConnector != null) {
        // Terminal output is capped in height
        Box(modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp).fillMaxWidth()) {
          // Remembered once so the widget receives the same callback instance on every
          // recomposition; key presses reported by the widget replace statusMessage.
          val onUpdateStatusMessage = remember<(String) -> Unit> { { statusMessage = it } }
          // A delegated property cannot be smart-cast, so the non-null check above guards the
          // assertion. A Finished, Failed or Interrupted status counts as completed output.
          ComposeTerminalWidget(
            terminalState = terminalState,
            ttyConnector = ttyConnector!!,
            isCompleted = currentStatus == Status.Finished || currentStatus == Status.Failed || currentStatus == Status.Interrupted,
            isInteractive = toolHandler.interactive,
            onMouseClickFromComponent = toolHandler.interactive,
            onKeyPress = onUpdateStatusMessage,
          )
        }
      } else {
        // Spacing when there is no terminal
        Spacer(modifier = Modifier.height(8.dp))
      }

      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
      )

      // The live start time and approval rationale turn on the elapsed timer and the approval text
      // in the bar.
      ShellCommandBottomBar(
        toolHandler,
        toolHandler.startTime,
        toolHandler.approvalRationale,
        terminalState,
      )
    }
  }
}

// Body of a restored tool call: the command, its read-only terminal output, a divider and the bottom bar.
@Composable
private fun restoredToolBody(
  toolHandler: RunShellStateProvider.Restored,
  terminalState: TerminalState,
) {
  Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    ExpandedShellCommandText(toolHandler.command)
    Box(
      modifier =
        Modifier.wrapContentHeight().heightIn(max = 250.dp).fillMaxWidth(),
      contentAlignment = Alignment.TopStart,
    ) {
      // Uses a connector with empty text and is not interactive, does not request focus and does
      // not scroll automatically.
      ComposeTerminalWidget(
        terminalState = terminalState,
        ttyConnector = RestoredTtyConnector(""),
        isInteractive = false,
        requestFocus = false,
        autoScroll = false,
      )
    }
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth(),
      color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
    )
    // With a null start time and rationale, the bar never shows elapsed time or approval text; on
    // the right it always shows the icon and exit code branch.
    ShellCommandBottomBar(
      toolHandler = toolHandler,
      terminalState = terminalState,
      startTime = null,
      approvalRationale = null,
    )
  }
}

// Header shown in the outlined tool call row.
@Composable
private fun RowScope.outlinedToolHeader(
  toolHandler: RunShellStateProvider,
  isCollapsed: Boolean,
) {
  // Declared on RowScope so it can only be called from a row receiver, such as the card's title
  // slot; it adds 2dp of start padding.
  ShellCommandHeader(toolHandler, isCollapsed, Modifier.padding(start = 2.dp))
}

@Composable
private fun ApprovalRationaleColumn(approvalRationale: String) {
  // Renders the rationale as Markdown in a column fixed at 300dp wide with 8dp padding.
  Column(
    modifier = Modifier.padding(8.dp).width(300.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Markdown(approvalRationale)
  }
}

@Composable
private fun ApprovalRationaleTooltip(approvalRationale: String) {
  // The same rationale column, wrapped in a TooltipContainer.
  TooltipContainer {
    ApprovalRationaleColumn(approvalRationale = approvalRationale)
  }
}

// Shows the approval rationale tooltip, excluded from text selection.
@Composable
private fun ApprovalRationaleSelection(approvalRationale: String) {
  DisableSelection {
    ApprovalRationaleTooltip(approvalRationale = approvalRationale)
  }
}

/**
 * A link that copies the command and its output to the clipboard.
 * Uses Jewel's [Link] component.
 */
@Composable
private fun CopyOutputLink(
  toolHandler: RunShellStateProvider,
  terminalState: TerminalState,
  coroutineScope: CoroutineScope,
  clipboard: Clipboard,
  linkStyle: LinkStyle,
) {
  // The click handler is remembered per handler, terminal, scope and clipboard. It builds the text
  // at click time, so the copy holds the terminal text as of that click. The copy runs in the
  // given scope, and the cursor turns into a hand on hover.
  Link(
    modifier = Modifier
      .pointerHoverIcon(PointerIcon.Hand),
    text = "Copy output",
    textStyle = JewelTheme.typography.small,
    style = linkStyle,
    onClick = remember(toolHandler, terminalState, coroutineScope, clipboard) {
      {
        // The header uses the handler's effectiveDirectory, so the "(root)" and "(unknown)"
        // markers or a blank directory produce no header line.
        val textToCopy = generateCopyText(
          command = toolHandler.command,
          directory = toolHandler.effectiveDirectory,
          terminalState = terminalState,
        )
        coroutineScope.launch {
          copyShellCommandToClipboard(clipboard, textToCopy)
        }
      }
    },
  )
}
