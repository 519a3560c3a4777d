package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.execute.v1.RunShellStateProviderV1
import com.google.aiplugin.agents.tools.execute.v1.Status
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import icons.SmlIconsCompose
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

// Bottom bar shown under a shell command tool call: status line, elapsed time, exit code and
// approval details, with a popup for the approval rationale.
@Composable
private fun ShellCommandBottomBar(toolHandler: RunShellStateProviderV1, startTime: Instant?, approvalRationale: String?) {
    val status by toolHandler.status.collectAsState()
    val handlerState by toolHandler.state.collectAsState()
    val approval = handlerState.approvalStatus
    val exitCode by toolHandler.exitCode.collectAsState()
    val exitCodeInfo by toolHandler.exitCodeInfo.collectAsState()
    var elapsedTime by remember { mutableStateOf(Duration.ZERO) }

    if (startTime != null && status == Status.Waiting) {
        // Keyed on Unit, so the loop starts once when this branch enters composition and is never
        // restarted by a new startTime. It only ends by cancellation, which happens when status
        // leaves Waiting and the branch drops out of composition.
        LaunchedEffect(Unit) {
            // Refresh the elapsed time once a second while the command runs
            while (true) {
                // Duration.seconds drops the fraction, so a command started 3.9 s ago shows
                // "Running for 3 seconds". Until the first tick the value stays at Duration.ZERO.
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
            val commandStatusMessage = when (status) {
                Status.Waiting -> "Terminal command running${if (toolHandler.ranInSandbox) " in sandbox" else ""}..."
                Status.Finished -> {
                    when {
                        // The order matters. A zero exit code wins over the sandbox note, and the
                        // sandbox note wins over exitCodeInfo. exitCode is a string, so only the
                        // exact text "0" counts as success.
                        exitCode == "0" -> "Command finished successfully."
                        toolHandler.ranInSandbox -> "Ran command in sandbox (may be related to failure)."
                        // This is true only when exitCodeInfo is non-null and not an error. A null
                        // exitCodeInfo falls through to the generic message.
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
                    // In the Unknown status, a pending permission request is the one case with a
                    // specific message. The icon branch below shows no warning for the same case.
                    if (approval is ApprovalStatus.AskForPermission) "Waiting for permission..." else "Unknown status."
                }
            }
            // This weight is shared with the approval row, so the two split the middle width when
            // a rationale is present.
            Text(
                text = commandStatusMessage,
                modifier = Modifier.weight(1f),
                color = JewelTheme.globalColors.text.info,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = JewelTheme.typography.small
            )

            if (approvalRationale != null) {
                // [Auto/Previously] approved (see details.)
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // This flag lives in this row's composition, so it resets to hidden whenever
                    // the rationale row leaves composition.
                    var isTooltipVisible by remember { mutableStateOf(false) }
                    val previousOrAutoApproved = if (ExecutePermission.isAlreadyApprovedCommandMessage(approvalRationale)) {
                        "Previously approved ("
                    } else {
                        "Auto approved ("
                    }
                    // The weight lets only the prefix ellipsize, so the link and the closing ")."
                    // stay visible.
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
                        Link(
                            text = "see details",
                            onClick = { isTooltipVisible = true },
                            textStyle = JewelTheme.typography.small.copy(textDecoration = TextDecoration.Underline),
                            style = linkStyle
                        )

                        if (isTooltipVisible) {
                            // With a focusable popup, a click outside or Escape goes through
                            // onDismissRequest, which hides it again.
                            Popup(
                                alignment = Alignment.TopCenter,
                                offset = IntOffset(0, -10), // Adjust vertical offset based on your BoxSize & Disclosure size
                                onDismissRequest = { isTooltipVisible = false },
                                properties = PopupProperties(focusable = true)
                            ) {
                                approvalPopupContent(approvalRationale)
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
            // The timer replaces the exit code text and icon. Both only appear once the command is
            // no longer Waiting or has no start time.
            if (status == Status.Waiting && startTime != null) {
                Text(
                    text = "Running for ${elapsedTime.seconds} seconds",
                    color = JewelTheme.globalColors.text.info,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = JewelTheme.typography.small
                )
            } else {
                // A provided summary takes precedence. Otherwise a numeric code gets a prefix,
                // such as "Exit code 137", and a non-numeric code is shown verbatim.
                exitCode?.let { code ->
                    Text(
                        text = exitCodeInfo?.summary
                            ?: if (code.toIntOrNull() != null) "Exit code $code" else code,
                        color = JewelTheme.globalColors.text.info,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = JewelTheme.typography.small
                    )
                }
                when (status) {
                    // Only an exitCodeInfo whose isError is false suppresses the icon. A null
                    // exitCodeInfo counts as an error here, whatever the exit code.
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
                        // The spacer is only needed when exit code text sits to the left of the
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
