/*
 * Renders the timeline card for a shell-command tool call, either in a live form driven by an
 * active state provider or in a read-only form rebuilt from a restored one.
 * RunShellCommandToolCallV1 picks the form from the provider's subtype. Both forms get one shared
 * TerminalState through rememberTerminalState, which caches it in the provider's uiState under a
 * fixed key and ties its lifetime to the timeline's history disposable when one exists. The active
 * form collects the provider's status, approval and connector flows, expands the card once the
 * command is approved and under way, and attaches the live connector to the terminal. It then
 * shows a rejection notice or a permission panel, and any decision is written back through a
 * settable approval provider. The restored form replays saved output through a
 * RestoredTtyConnector and lets the user copy the command together with its output.
 */
package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.agents.tools.execute.ComposeTerminalWidget
import com.android.studio.ml.bot.agents.tools.execute.RestoredTtyConnector
import com.android.studio.ml.bot.agents.tools.execute.TerminalSize
import com.android.studio.ml.bot.agents.tools.execute.TerminalState
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.LocalComposeTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.messages.OutlinedToolCall
import com.android.studio.ml.bot.ui.compose.timeline.messages.PermissionApprovalPanel
import com.android.studio.ml.bot.ui.compose.timeline.querybox.TooltipContainer
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.execute.ExitCodeInfo
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import com.google.aiplugin.agents.tools.execute.v1.Status
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.Disposer
import com.jediterm.terminal.TtyConnector
import icons.SmlIconsCompose
import java.awt.datatransfer.StringSelection
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.linkStyle
import org.jetbrains.jewel.ui.typography

/**
 * Key under which the terminal state is stored in the provider's uiState map; every call to
 * getOrCreateTerminalState on the same provider reads and writes this one entry.
 */
private const val TERMINAL_STATE_KEY = "com.android.studio.ml.terminalState"

// Returns the terminal state kept in the UI state, creating a new one when none exists or the old one is closed.
internal fun RunShellStateProviderV1.getOrCreateTerminalState(): TerminalState {
    // Locks the uiState map so that two callers racing on a missing or closed state cannot each
    // create a terminal; the lookup, the check and the store happen as one step.
    synchronized(uiState) {
        // A missing entry and an entry of another type both give null here, and both lead to a
        // fresh state.
        var state = uiState[TERMINAL_STATE_KEY] as? TerminalState
        // A closed state is replaced rather than reused, so a provider whose terminal was closed
        // gets a new one on its next call.
        if (state == null || state.isClosed) {
            // The size of 150 by 24 is only the starting size; the active view later passes its
            // measured size through onResized.
            state = TerminalState(
                    initialWidth = 150,
                    initialHeight = 24)
            // Store it in the UI state so later calls reuse the same instance.
            uiState[TERMINAL_STATE_KEY] = state

            // Only a restored provider with saved output is connected here. An active provider is
            // connected later by ActiveRunShellCommandToolCallV1 once its live connector arrives,
            // and a restored provider with empty output stays unconnected.
            if (this is RunShellStateProviderV1.Restored && this.output.isNotEmpty()) {
                val connector = RestoredTtyConnector(this.output)
                state.connect(connector)
            }
        }
        // An open state is returned untouched, so repeated calls keep the same terminal and its
        // buffered text.
        return state
    }
}

/**
 * Entry point for a shell tool call in the timeline; it chooses the live or the restored rendering
 * from the provider's subtype. chunkTag is only passed through, to build the card's layout tag.
 */
@Composable
fun RunShellCommandToolCallV1(
        chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
        toolHandler: RunShellStateProviderV1,
        modifier: Modifier = Modifier
) {
    when (toolHandler) {
        is RunShellStateProviderV1.Active -> {
            ActiveRunShellCommandToolCallV1(chunkTag, toolHandler, modifier)
        }
        is RunShellStateProviderV1.Restored -> {
            RestoredRunShellCommandToolCallV1(chunkTag, toolHandler, modifier)
        }
    }
}

/**
 * Keeps one TerminalState per toolHandler across recompositions; a different handler triggers a
 * new lookup. When the timeline controller exposes a history disposable, the state is registered
 * as its child so Disposer closes it along with the history. With no controller or no disposable,
 * nothing registers it.
 */
@Composable
private fun rememberTerminalState(toolHandler: RunShellStateProviderV1): TerminalState {
    val controller = LocalComposeTimelineController.current
    return remember(toolHandler) {
        toolHandler.getOrCreateTerminalState().also {
            // Registration sits inside the remember block, so it runs only when the value is
            // computed for a handler, not on every recomposition.
            controller?.historyDisposable?.let { disposable ->
                Disposer.register(disposable, it)
            }
        }
    }
}

// Renders an active shell tool call: the description, the collapsible terminal output and,
// when needed, the rejection notice or the permission approval panel.
@Composable
private fun ActiveRunShellCommandToolCallV1(
    chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
    toolHandler: RunShellStateProviderV1.Active,
    modifier: Modifier = Modifier,
) {
  // Status and approval are read as Compose State, so any flow emission recomposes this card and
  // restarts the effect below.
  val currentStatus = toolHandler.status.collectAsState()
  val handlerState = toolHandler.state.collectAsState()
  // Read once per composition; the value keys the auto-expand effect and drives the approval
  // branches at the end.
  val approvalStatus = handlerState.value.approvalStatus
  // Text shown in the header once the command stops running; it starts null, which leaves that
  // header slot empty.
  val statusMessage = remember { mutableStateOf<String?>(null) }
  // Starts collapsed, and rememberSaveable keeps the value when the composition is recreated; the
  // flag below is kept the same way.
  val isBodyCollapsed = rememberSaveable { mutableStateOf(true) }
  // Becomes true on the first manual toggle and stays true, which stops the effect below from
  // forcing the card open again.
  val hasUserControlledCollapsedState = rememberSaveable { mutableStateOf(false) }

  // Reruns whenever status or approval changes, and a rerun cancels any pending delay from the
  // previous run. Example: status Waiting with AskForPermission returns at once; when approval
  // becomes ManuallyApproved the effect restarts, waits 500 ms and expands the body if the user
  // has not toggled it.
  LaunchedEffect(currentStatus.value, approvalStatus) {
    // A null approval status counts as approved.
    val isWaitingForUserApproval =
        approvalStatus != null &&
            approvalStatus != UserApprovalProvider.ApprovalStatus.ManuallyApproved &&
            approvalStatus != UserApprovalProvider.ApprovalStatus.AutoApproved
    if (isWaitingForUserApproval) {
      return@LaunchedEffect
    }

    val status = currentStatus.value
    if (status == Status.Unknown) {
      return@LaunchedEffect
    }

    // Active, Finished, Failed and Interrupted open the body at once. Only Waiting gets the delay,
    // and if the status moves on within 500 ms the restarted effect skips the wait.
    if (status == Status.Waiting) {
      // Expand only after a brief delay while the command is still waiting.
      delay(500)
    }

    // Expand the body unless the user has toggled it.
    if (!hasUserControlledCollapsedState.value) {
      isBodyCollapsed.value = false
    }
  }

  // The row above the card appears only for a non-blank description; the same text is also put in
  // front of the command in the card title.
  if (toolHandler.description.isNotBlank()) {
    Row(
        modifier = Modifier.padding(6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
      Text(text = toolHandler.description, style = JewelTheme.typography.medium)
    }
  }

  // Layout tag for the card, derived from the chunk tag so each tool call in the timeline gets its
  // own tag.
  val toolCallTag = LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall(chunkTag)

  // Connect the terminal to the TtyConnector once it is available.
  val ttyConnectorState = toolHandler.ttyConnector.collectAsState()
  // Obtained before the effect so the effect key stays the same instance for this handler while it
  // is in composition.
  val terminalState = rememberTerminalState(toolHandler)
  // Keyed on the connector value: when the flow emits a new connector, onDispose disconnects the
  // old one before the new one is connected. A null connector is neither connected nor
  // disconnected.
  DisposableEffect(terminalState, ttyConnectorState.value) {
    val ttyConnector = ttyConnectorState.value
    if (ttyConnector != null) {
      terminalState.connect(ttyConnector)
    }

    // Captures the connector of this run, so disposal disconnects the one that was connected, not
    // whatever the flow holds now.
    onDispose {
      if (ttyConnector != null) {
        terminalState.disconnect(ttyConnector)
      }
    }
  }

  val icon = BasicToolIcon.SHELL.icon

  // The toggle sets the user-controlled flag before it changes the collapse state, so
  // auto-expansion never overrides a manual choice. The title is empty and the command text goes
  // in titleSuffix instead.
  OutlinedToolCall(
      icon = icon,
      title = "",
      toolCallTag = toolCallTag,
      modifier = modifier,
      isCollapsed = isBodyCollapsed.value,
      onCollapsedChange = { newValue ->
        hasUserControlledCollapsedState.value = true
        isBodyCollapsed.value = newValue
      },
      titleSuffix = {
        if (toolHandler.description.isNotBlank()) {
          // Example: description "List files" and command "ls -la" give the title "List files ls
          // -la".
          Text(
              text = toolHandler.description + " " + toolHandler.command,
              style = JewelTheme.typography.medium,
          )
        } else {
          Text(text = toolHandler.command, style = JewelTheme.typography.medium)
        }
      },
      extraAction = {
        // Show progress while the command runs, otherwise the status message.
        val status = currentStatus.value
        if (status == Status.Active || status == Status.Waiting) {
          // Waiting and Active both show the spinner; any other status falls through to the
          // summary text, which is absent while statusMessage is null.
          ToolCallProgressIndicator(
              message = "Running command",
              emphasized = true,
              modifier = Modifier.height(18.dp),
          )
        } else {
          statusMessage.value?.let { ToolCallSummary(it) }
        }
      },
      toolContent = {
        SelectionContainer {
          // Each size change of the widget is forwarded in dp so the terminal state follows the
          // card width; the SelectionContainer lets the user select the output text.
          Terminal(
              terminalState = terminalState,
              settings = DefaultTerminalSettings,
              modifier =
                  Modifier.fillMaxWidth()
                      .onSizeChanged { (width, height) ->
                        terminalState.onResized(width, height, TerminalSize.DP)
                      },
          )
        }
      },
  )

  // Copied into a local val so the smart casts below apply; a null status and the two approved
  // statuses end composition here with no extra UI.
  val localApprovalStatus = approvalStatus
  if (localApprovalStatus == null ||
      localApprovalStatus == UserApprovalProvider.ApprovalStatus.ManuallyApproved ||
      localApprovalStatus == UserApprovalProvider.ApprovalStatus.AutoApproved
  ) {
    return
  }

  // A rejected command gets a notice under the card and nothing else.
  if (localApprovalStatus == UserApprovalProvider.ApprovalStatus.Rejected) {
    // Show that the user rejected the command.
    ToolIconAndTitle(
        icon = KeyedIcon(AgentCoreIconsCompose.ToolCalls.generic),
        title = "User rejected running command",
        isFullWidth = true,
        modifier = modifier,
        animateEntry = true,
    )

    return
  }

  // AskForPermission with no missingPermissions is approved during composition; otherwise the
  // panel routes the user's decision through onPermissionDecision. Any approval status matched by
  // none of these branches adds nothing.
  if (localApprovalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
    // Without missing permissions, approve directly.
    if (localApprovalStatus.missingPermissions == null) {
      // Apply user approval.
      onApproval(toolHandler)
    } else {
      // A decision that is neither Approved nor Denied leaves the approval status as it is, as
      // onPermissionDecision shows.
      PermissionApprovalPanel(
          status = localApprovalStatus,
          onClick = { decision -> onPermissionDecision(toolHandler, decision) },
      )
    }
  }
}

/**
 * Read-only card for a command loaded from history. It has no approval handling of its own; the
 * bottom bar still collects the provider's status and exit code.
 */
@Composable
private fun RestoredRunShellCommandToolCallV1(
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
  toolHandler: RunShellStateProviderV1.Restored,
  modifier: Modifier = Modifier,
) {
  val tag = LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall(chunkTag)
  val terminalState = rememberTerminalState(toolHandler)
  // The collapse state belongs to this card alone and survives recreation; unlike the active view,
  // nothing expands it automatically.
  var collapsed by rememberSaveable { mutableStateOf(true) }
  // Arguments are positional, so their order must follow the parameter list of OutlinedToolCall.
  OutlinedToolCall(
    BasicToolIcon.SHELL.icon,
    "",
    tag,
    modifier,
    collapsed,
    { collapsed = it },
    { ShellCommandTitle(toolHandler) },
    { RestoredRunShellCommandRow(toolHandler, terminalState) },
    { RestoredRunShellCommandColumn(toolHandler, terminalState) },
  )
}

/**
 * Builds the command line as a prompt: the working directory in the info color, then the command.
 * Example: with user.home /home/me, directory /home/me/app and command gradle build, the text is
 * "~/app $ gradle build".
 */
@Composable
private fun ShellCommandTitle(toolHandler: RunShellStateProviderV1) {
  val effectiveDir = toolHandler.effectiveDirectory
  // Shows the working directory with the user's home abbreviated to "~".
  val displayDir =
    effectiveDir.takeIf { it.isNotBlank() && it != "(unknown)" }?.let { dir ->
      val userHome = System.getProperty("user.home")
      when {
        dir == userHome -> "~"
        // The separator is part of the check, so a sibling such as /home/me2 is not turned into
        // ~2. The substring keeps the leading separator, which gives ~/app.
        dir.startsWith("$userHome${File.separator}") -> "~${dir.substring(userHome.length)}"
        else -> dir
      }
    }
  Text(
    text =
      buildAnnotatedString {
        displayDir?.let {
          // A dollar followed by a space is literal in a Kotlin string template, so the directory
          // /tmp prints as "/tmp $ ".
          withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) { append("$it $ ") }
        }
        append(toolHandler.command)
      },
    color = JewelTheme.globalColors.text.normal,
    style = JewelTheme.typography.medium,
  )
}

/**
 * Builds a link style that uses the tool foreground color in every color slot except pressed and
 * hovered, which keep the theme's colors. Metrics, icons and underline behavior also come from the
 * theme style.
 */
@Composable
private fun rememberShellToolLinkStyle(): LinkStyle {
  val baseStyle = JewelTheme.linkStyle
  val foreground = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
  // Remembered on both inputs, so the style object is rebuilt only when the theme style or the
  // color changes.
  return remember(baseStyle, foreground) {
    LinkStyle(
      LinkColors(
        foreground,
        foreground,
        foreground,
        baseStyle.colors.contentPressed,
        baseStyle.colors.contentHovered,
        foreground,
      ),
      baseStyle.metrics,
      baseStyle.icons,
      baseStyle.underlineBehavior,
    )
  }
}

// Bottom bar shown under a shell command tool call: status line, elapsed time, exit code and
// approval details, with a popup for the approval rationale.
@Composable
private fun ShellCommandBottomBar(toolHandler: RunShellStateProviderV1, startTime: Instant?, approvalRationale: String?) {
    val status by toolHandler.status.collectAsState()
    val handlerState by toolHandler.state.collectAsState()
    val approval = handlerState.approvalStatus
    // exitCode is a string that may not be numeric; exitCodeInfo, when present, supplies the
    // message and the error flag used below.
    val exitCode by toolHandler.exitCode.collectAsState()
    val exitCodeInfo by toolHandler.exitCodeInfo.collectAsState()
    // Starts at zero and only advances while the ticker below runs.
    var elapsedTime by remember { mutableStateOf(Duration.ZERO) }

    // The ticker runs only while a start time exists and the status is Waiting. When either
    // condition stops holding, the effect leaves composition and is cancelled, which ends the
    // loop.
    if (startTime != null && status == Status.Waiting) {
        LaunchedEffect(Unit) {
            // Refresh the elapsed time once a second while the command runs
            while (true) {
                // Measured from startTime on each tick rather than counted up, so a late tick does
                // not drift. Example: a start 61.4 s ago shows 61 seconds, because
                // Duration.seconds truncates.
                elapsedTime = Duration.between(startTime, Instant.now())
                delay(1000L)
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Middle section with flexible width
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The status picks the message. Within Finished the checks run in order, so a zero
            // exit code wins even in the sandbox.
            val commandStatusMessage = when (status) {
        Status.Waiting, Status.Active -> "Terminal command running${if (toolHandler.ranInSandbox) " in sandbox" else ""}..."
                Status.Finished -> {
                    when {
                        // Compared as the string "0", so a code such as "00" or a non-numeric code
                        // takes a later branch.
                        exitCode == "0" -> "Command finished successfully."
                        toolHandler.ranInSandbox -> "Ran command in sandbox (may be related to failure)."
                        // Only an info whose isError is explicitly false gives this text; a null
                        // info or isError true falls through to the generic text.
                        exitCodeInfo?.isError == false -> "Command finished with non-standard result."
                        else -> "Ran terminal command."
                    }
                }
                Status.Failed -> {
                    if (toolHandler.ranInSandbox) {
                        "Command failed (may be due to sandbox)."
                    } else {
                        "Command failed."
                    }
                }
                Status.Interrupted -> "Command interrupted."
                Status.Unknown -> {
                    // An Unknown status while permission is pending reads as waiting; the right
                    // section likewise leaves out its warning icon in that case.
                    if (approval is ApprovalStatus.AskForPermission) "Waiting for permission..." else "Unknown status."
                }
            }
            Text(
                text = commandStatusMessage,
                modifier = Modifier.weight(1f),
                color = JewelTheme.globalColors.text.info,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = JewelTheme.typography.small
            )

            // Shown only when a rationale is passed; the restored view passes null and so never
            // shows this part.
            if (approvalRationale != null) {
                // [Auto/Previously] approved (see details.)
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    var isTooltipVisible by remember { mutableStateOf(false) }
                    // The rationale text decides the wording: ExecutePermission recognizes its own
                    // already-approved message, and any other rationale is shown as an automatic
                    // approval.
                    val previousOrAutoApproved = if (ExecutePermission.isAlreadyApprovedCommandMessage(approvalRationale)) {
                        "Previously approved ("
                    } else {
                        "Auto approved ("
                    }
                    Text(
                        modifier = Modifier.weight(1f),
                        text = previousOrAutoApproved,
                        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = JewelTheme.typography.small
                    )

                    Box(
                        contentAlignment = Alignment.TopStart,
                    ) {
                        val linkStyle = rememberShellToolLinkStyle()
                        // The link only opens the popup; onDismissRequest is the only place that
                        // clears the flag again.
                        Link(
                            text = "see details",
                            onClick = { isTooltipVisible = true },
                            textStyle = JewelTheme.typography.small.copy(textDecoration = TextDecoration.Underline),
                            style = linkStyle
                        )

                        if (isTooltipVisible) {
                            // Anchored to the top center of the link box and raised by 10 pixels,
                            // since IntOffset is in pixels, not dp.
                            Popup(
                                alignment = Alignment.TopCenter,
                                offset = IntOffset(0, -10), // Adjust vertical offset based on your BoxSize & Disclosure size
                                onDismissRequest = { isTooltipVisible = false },
                                properties = PopupProperties(focusable = true)
                            ) {
                ShellCommandBottomBarSelection(approvalRationale)
                            }
                        }
                    }

                    Text(
                        text = ").",
                        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
                        maxLines = 1,
                        style = JewelTheme.typography.small
                    )
                }
            }
        }

        // Right section
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // While Waiting with a start time, the elapsed text replaces both the exit code and
            // the status icon.
            if (status == Status.Waiting && startTime != null) {
                Text(
                    text = "Running for ${elapsedTime.seconds} seconds",
                    color = JewelTheme.globalColors.text.info,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = JewelTheme.typography.small
                )
            } else {
                // A numeric code gets an "Exit code" prefix, any other string is shown as it is,
                // and the message from exitCodeInfo overrides both. Example: "137" with no info
                // shows "Exit code 137"; "timeout" shows "timeout".
                exitCode?.let { code ->
                    Text(
            text = exitCodeInfo?.message
                            ?: if (code.toIntOrNull() != null) "Exit code $code" else code,
                        color = JewelTheme.globalColors.text.info,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = JewelTheme.typography.small
                    )
                }
                when (status) {
                    // For Finished the icon depends only on exitCodeInfo: a null info or isError
                    // true picks the error icon, whatever the exit code string is.
                    Status.Finished -> if (exitCodeInfo?.isError != false) {
                        SmlIconsCompose.error
                    } else {
                        null
                    }
                    Status.Failed -> SmlIconsCompose.error
                    Status.Interrupted -> SmlIconsCompose.warning
                    Status.Unknown -> if (approval is ApprovalStatus.AskForPermission) {
                        null
                    } else {
                        SmlIconsCompose.warning
                    }
                    else -> null
                }?.let {icon ->
                    if (exitCode != null) {
                        // The gap is added only when an exit-code text sits to the left of the
                        // icon.
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    Icon(
                        key = icon,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }
    }
}

/**
 * Puts the command, its directory and the current terminal text on the system clipboard through
 * the IDE's CopyPasteManager.
 */
@Composable
private fun CopyCommandAction(command: String, directory: String, terminalState: TerminalState) {
  IconButton(
    onClick = {
      val text = generateCopyText(command, directory, terminalState)
      CopyPasteManager.getInstance().setContents(StringSelection(text))
    },
    modifier = Modifier.size(24.dp),
    style = JewelTheme.iconButtonStyle,
    content = RunShellCommandIconsV1.copyIcon,
  )
}

/**
 * Builds the clipboard text. Example: directory /work, command make and terminal text "  ok" give
 * a "# In /work:" line, then make, a blank line and ok. Empty output still leaves the blank line
 * after the command.
 */
fun generateCopyText(command: String, directory: String, terminalState: TerminalState): String {
  return buildString {
    // Placeholder directories carry no useful location, so they are not written out.
    if (directory.isNotBlank() && directory != "(root)" && directory != "(unknown)") {
      append("# In $directory:\n")
    }
    append(command)
    append("\n\n")
    // Reads the whole buffer when the button is clicked, so a running command copies the output
    // produced so far, trimmed at both ends.
    append(terminalState.allText.trim())
  }
}

/**
 * Connects the current connector value, if there is one, and returns an empty onDispose, so this
 * helper never disconnects what it connected.
 */
private fun DisposableEffectScope.connectTerminal(
  ttyConnector: State<TtyConnector?>,
  terminalState: TerminalState,
): DisposableEffectResult {
  ttyConnectorValue(ttyConnector)?.let { connector -> terminalState.connect(connector) }
  return onDispose {}
}

/**
 * Follows the same order as the active card's toggle: mark the state as user-controlled first,
 * then apply the new collapse value.
 */
private fun onBodyCollapsedChange(
  hasUserControlledCollapsedState: MutableState<Boolean>,
  isBodyCollapsed: MutableState<Boolean>,
  collapsed: Boolean,
) {
  setHasUserControlledCollapsedState(hasUserControlledCollapsedState, true)
  setIsBodyCollapsed(isBodyCollapsed, collapsed)
}

private fun onStatusMessage(statusMessage: MutableState<String>, message: String) {
  setStatusMessage(statusMessage, message)
}

/**
 * Maps the panel's decision onto the approval provider: Approved goes to onApproval, Denied goes
 * to onRejection, and any other decision type is ignored.
 */
private fun onPermissionDecision(
  toolHandler: RunShellStateProviderV1.Active,
  decision: PermissionDecision,
) {
  if (decision is PermissionDecision.Approved) {
    onApproval(toolHandler)
  } else if (decision is PermissionDecision.Denied) {
    onRejection(toolHandler)
  }
}

/**
 * Small accessors that read or write the value of a Compose state; a read made during composition
 * subscribes the caller to that state.
 */
private fun currentStatusValue(currentStatus: State<Status>): Status = currentStatus.value

private fun handlerStateValue(handlerState: State<ToolStateWithApproval>): ToolStateWithApproval =
  handlerState.value

private fun statusMessageValue(statusMessage: MutableState<String>): String = statusMessage.value

private fun setStatusMessage(statusMessage: MutableState<String>, message: String) {
  statusMessage.value = message
}

private fun isBodyCollapsedValue(isBodyCollapsed: MutableState<Boolean>): Boolean =
  isBodyCollapsed.value

private fun setIsBodyCollapsed(isBodyCollapsed: MutableState<Boolean>, collapsed: Boolean) {
  isBodyCollapsed.value = collapsed
}

private fun hasUserControlledCollapsedStateValue(
  hasUserControlledCollapsedState: MutableState<Boolean>
): Boolean = hasUserControlledCollapsedState.value

private fun setHasUserControlledCollapsedState(
  hasUserControlledCollapsedState: MutableState<Boolean>,
  value: Boolean,
) {
  hasUserControlledCollapsedState.value = value
}

private fun ttyConnectorValue(ttyConnector: State<TtyConnector?>): TtyConnector? =
  ttyConnector.value

/**
 * Reuses ShellCommandTitle, which works on the common provider type, so active and restored cards
 * show the same title.
 */
@Composable
private fun ActiveRunShellCommandTitle(toolHandler: RunShellStateProviderV1.Active) {
  ShellCommandTitle(toolHandler)
}

// Action row of an active shell command: copy action, status message or progress, and a cancel button while waiting.
@Composable
private fun ActiveRunShellCommandToolCallV1Actions(
  toolHandler: RunShellStateProviderV1.Active,
  terminalState: TerminalState,
  statusMessageState: MutableState<String?>,
  currentStatusState: State<Status>,
) {
  // Delegated properties, so the reads below track both states and recompose this row when either
  // changes.
  val statusMessage by statusMessageState
  val currentStatus by currentStatusState

  Row(verticalAlignment = Alignment.CenterVertically) {
    CopyCommandAction(toolHandler.command, toolHandler.effectiveDirectory, terminalState)
    Spacer(Modifier.requiredWidth(4.dp))
    // Copied to a local val so the null check smart-casts.
    val currentStatusMessage = statusMessage
    if (currentStatusMessage != null) {
      Text(
        currentStatusMessage,
        modifier = Modifier.padding(end = 8.dp),
        style = JewelTheme.typography.medium
      )
    } else {
      // With no message, the spinner shows only while Waiting; an Active status with no message
      // shows nothing here.
      if (currentStatus == Status.Waiting) {
        CircularProgressIndicator(Modifier.size(16.dp))
      }
    }
    if (currentStatus == Status.Waiting) {
      Spacer(Modifier.requiredWidth(8.dp))
      // The cancel button exists only while Waiting, and its click calls cancel on the handler.
      IconButton(
        onClick = { toolHandler.cancel() },
        style = JewelTheme.iconButtonStyle
      ) {
        Icon(AllIconsKeys.Actions.Suspend, contentDescription = null)
      }
    }
  }
}

// Body of an active shell-command tool call: the terminal output, a divider and the bottom bar.
@Composable
private fun activeRunShellCommandToolCallV1Content(
    toolHandler: RunShellStateProviderV1.Active,
    terminalState: TerminalState,
    ttyConnectorState: State<TtyConnector?>,
    statusMessageState: MutableState<String>,
    currentStatusState: State<Status>,
) {
  // Delegates over the passed states; assigning statusMessage writes through to the caller's
  // MutableState.
  val ttyConnector by ttyConnectorState
  var statusMessage by statusMessageState
  val currentStatus by currentStatusState

  Column {
    // The output height is capped at 250 dp, so tall output stays inside this bounded box.
    Box(modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp).fillMaxWidth()) {
      // The terminal is only shown once a connector exists.
      if (ttyConnector != null) {
        // Remembered so the widget gets the same lambda across recompositions; each string the
        // widget passes to onKeyPress replaces the status message.
        val onUpdateStatusMessage: (String) -> Unit = remember { { statusMessage = it } }
        // isCompleted is true for the three end statuses Finished, Failed and Interrupted;
        // Waiting, Active and Unknown count as still running.
        ComposeTerminalWidget(
            terminalState,
            ttyConnector!!,
            isCompleted = currentStatus in setOf(Status.Finished, Status.Failed, Status.Interrupted),
            isInteractive = toolHandler.interactive,
            onKeyPress = onUpdateStatusMessage,
        )
      }
    }
    Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
    )
    // Passes the handler's start time and rationale, which let the bar show the elapsed time and
    // the approval details.
    ShellCommandBottomBar(toolHandler, toolHandler.startTime, toolHandler.approvalRationale)
  }
}

/**
 * Does nothing and yields null when the handler has no settable approvalProvider.
 */
private fun onApproval(toolHandler: RunShellStateProviderV1.Active) =
    (toolHandler.approvalProvider as? SettableApprovalProvider)?.setApprovalStatus(
        UserApprovalProvider.ApprovalStatus.ManuallyApproved)

/**
 * Does nothing and yields null when the handler has no settable approvalProvider.
 */
private fun onRejection(toolHandler: RunShellStateProviderV1.Active) =
    (toolHandler.approvalProvider as? SettableApprovalProvider)
        ?.setApprovalStatus(UserApprovalProvider.ApprovalStatus.Rejected)

// Collapse-state handler of a restored shell-command tool call.
private fun restoredBodyCollapsedChanged(
    isBodyCollapsedState: MutableState<Boolean>
): (Boolean) -> Unit {
  // Because the local delegates to the state, the returned lambda writes the caller's
  // MutableState, not a copy.
  var isBodyCollapsed by isBodyCollapsedState
  return { isBodyCollapsed = it }
}

// Title of a restored shell-command tool call.
@Composable
private fun restoredRunShellCommandToolCallV1Title(toolHandler: RunShellStateProviderV1.Restored) {
  ShellCommandTitle(toolHandler)
}

// Header actions of a restored shell command: copy action followed by a small gap.
@Composable
private fun RestoredRunShellCommandRow(
    toolHandler: RunShellStateProviderV1.Restored,
    terminalState: TerminalState,
) {
    // Unlike the active action row, this row has no status text, spinner or cancel button.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the same terminal state that getOrCreateTerminalState connected to the saved
        // output.
        CopyCommandAction(toolHandler.command, toolHandler.effectiveDirectory, terminalState)

        Spacer(modifier = Modifier.requiredWidth(4.dp))
    }
}

// Body of a restored shell command: terminal output, divider and bottom bar.
@Composable
private fun RestoredRunShellCommandColumn(
    toolHandler: RunShellStateProviderV1.Restored,
    terminalState: TerminalState,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The widget gets a connector over an empty string, while the saved output comes
            // through the connector that getOrCreateTerminalState attached; the two trailing
            // booleans are passed positionally as false.
            ComposeTerminalWidget(terminalState, RestoredTtyConnector(""), Modifier, false, false)
        }

        // Dividing line between terminal and controls
        Divider(
            orientation = Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
        )

        // Bottom controls
        ShellCommandBottomBar(toolHandler, null, null)
    }
}

/**
 * Displays the rationale behind a shell command's approval state in a markdown format.
 *
 * @param approvalRationale The reasoning behind the command's approval state.
 */
@Composable
private fun ShellCommandBottomBarRationale(approvalRationale: String) {
  // A fixed 300 dp width makes a long rationale wrap inside the popup instead of stretching it.
  Column(modifier = Modifier.padding(8.dp).width(300.dp)) {
    Markdown(approvalRationale)
  }
}

/**
 * Displays the [ShellCommandBottomBarRationale] within a tooltip container.
 */
@Composable
private fun ShellCommandBottomBarTooltip(approvalRationale: String) {
  TooltipContainer {
    ShellCommandBottomBarRationale(approvalRationale)
  }
}

/**
 * Disables selection for the tooltip.
 */
@Composable
private fun ShellCommandBottomBarSelection(approvalRationale: String) {
  DisableSelection { ShellCommandBottomBarTooltip(approvalRationale) }
}

// --- Pure Helper Functions ---

private fun readExpanded(expandedState: MutableState<Boolean>): Boolean = expandedState.value

/**
 * The write helpers mirror the read helpers: each sets value on the given state, which recomposes
 * any composition that read it.
 */
private fun writeExpanded(expandedState: MutableState<Boolean>, value: Boolean) {
  expandedState.value = value
}

private fun readStatus(statusState: State<Status>): Status = statusState.value

private fun readHandlerState(handlerState: State<ToolStateWithApproval>): ToolStateWithApproval =
  handlerState.value

/**
 * Reads the value as a non-null String and passes it on unchanged.
 */
private fun readExitCode(exitCodeState: State<String>): String = exitCodeState.value

private fun readExitCodeInfo(exitCodeInfoState: State<ExitCodeInfo>): ExitCodeInfo =
  exitCodeInfoState.value

private fun readElapsedTime(elapsedTimeState: MutableState<Duration>): Duration =
  elapsedTimeState.value

/**
 * Works on a Duration state like the one the bottom bar refreshes once a second.
 */
private fun writeElapsedTime(elapsedTimeState: MutableState<Duration>, duration: Duration) {
  elapsedTimeState.value = duration
}
