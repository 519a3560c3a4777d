package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.execute.RunShellStateProvider
import com.google.aiplugin.agents.tools.execute.Status
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import icons.SmlIconsCompose
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

// Bottom bar of the shell command tool call: status line, approval text,
// output link, elapsed time and exit code.
@Composable
private fun ShellCommandBottomBar(
  toolHandler: RunShellStateProvider,
  startTime: Instant?,
  approvalRationale: String?,
  terminalState: TerminalState,
) {
  val status by toolHandler.status.collectAsState()
  val state by toolHandler.state.collectAsState()
  val approvalStatus = state.approvalStatus
  val exitCode by toolHandler.exitCode.collectAsState()
  val exitCodeInfo by toolHandler.exitCodeInfo.collectAsState()

  var elapsedTime by remember { mutableStateOf(Duration.ZERO) }
  val clipboard = LocalClipboard.current
  val scope = rememberCoroutineScope()

  // Update elapsed time
  if (startTime != null && status == Status.Waiting) {
    // Keyed on Unit, so the loop captures the first startTime and is not restarted while waiting.
    // It is cancelled once the status leaves Waiting and this branch drops out of composition.
    // elapsedTime then keeps its last value but is no longer shown.
    LaunchedEffect(Unit) {
      while (true) {
        elapsedTime = Duration.between(startTime, Instant.now())
        // Ticks once per second, matching the whole-second display below.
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
      // A string exit code of "0" hides the status text entirely. A null code still shows it.
      if (exitCode != "0") {
        val text = when (status) {
          Status.Waiting ->
            if (toolHandler.ranInSandbox) "Running in sandbox\u2026" else ""
          // The sandbox wording takes priority over exitCodeInfo. An isError of null counts as an
          // error, so the generic "Ran terminal command." is used.
          Status.Finished ->
            if (toolHandler.ranInSandbox) "Ran in sandbox (may be related to failure)."
            else if (exitCodeInfo?.isError == false) "Finished with non-standard result." else "Ran terminal command."
          Status.Failed ->
            if (toolHandler.ranInSandbox) "Failed (may be due to sandbox)."
            else "Failed."
          Status.Interrupted -> "Interrupted."
          // Without a status yet, a pending permission request is reported instead of "Unknown
          // status."
          Status.Unknown ->
            if (approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) "Waiting for permission..."
            else "Unknown status."
        }
        // weight with fill = false lets this text shrink and ellipsize rather than push the
        // right-hand part out of the row.
        Text(
          text = text,
          modifier = Modifier.weight(1f, fill = false),
          color = JewelTheme.globalColors.text.info,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = JewelTheme.typography.small,
        )
      }
      if (approvalRationale != null) {
        Row(
          modifier = Modifier.weight(1f, fill = false),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
        ) {
          var showApprovalDetails by remember { mutableStateOf(false) }

          // The sentence is split into "(", a link and ")." so only "see details" is clickable.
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
              // focusable = true lets the popup take key focus. onDismissRequest closes it. The
              // offset moves it 10 px up from the link.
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
                  // Makes the rationale selectable so it can be copied.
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
      if (status == Status.Finished || status == Status.Failed || status == Status.Interrupted) {
        val highlightedStyle = rememberShellToolLinkStyle()
        DisableSelection {
          when {
            status == Status.Finished || status == Status.Failed ->
              TerminalLink(terminalState = terminalState, onClick = {
                scope.launch {
                  // setClipEntry suspends, so it runs in the composition scope. The copied text is
                  // the command together with its output.
                  clipboard.setClipEntry(ClipboardEntry(AnnotatedString(toolHandler.commandTextWithOutput)))
                }
              }) { modifier ->
                Text("View output", modifier = modifier, color = highlightedStyle.colors.content)
              }
            // The else branch below is never reached, because the enclosing check only admits
            // these three statuses.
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

      // While waiting without a startTime, the else branch runs instead. It shows no icon and,
      // unless the code is "0", the exit code.
      if (status == Status.Waiting && startTime != null) {
        val consoleTextStyle = JewelTheme.typography.consoleTextStyle
        val smallTextStyle = JewelTheme.typography.small
        // Console font at the small text size. lineHeight is unset so the console line height does
        // not make the row taller.
        val commandNameTextStyle = remember(consoleTextStyle, smallTextStyle) {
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
          val iconKey = when (status) {
            // A Finished run shows the error icon unless exitCodeInfo explicitly reports isError
            // == false.
            Status.Finished -> if (exitCodeInfo?.isError == false) null else SmlIconsCompose.errorInline
            Status.Failed -> SmlIconsCompose.errorInline
            Status.Interrupted -> SmlIconsCompose.warningInline
            // No icon while waiting for permission, matching the "Waiting for permission..." text.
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
            val displayMessage =
              exitCodeInfo?.summary ?: exitCode?.let { if (it.toIntOrNull() != null) "Exit code $it" else it }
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
