/*
 * Builds the permission prompt shown when an agent tool call needs the user's consent. The
 * stateless overload draws one question per missing permission request and passes each chosen
 * decision to its callback. The handler overload reads the handler's approval state and draws the
 * panel only while that state asks for permission. It then writes approved or rejected back
 * through a SettableApprovalProvider. Checkbox toggles are written straight onto the request's
 * Checkbox objects before an option is chosen.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Asks the user for the permissions [status] lacks: each question with its answers as buttons,
 * the default answer first in line. [onClick] gets the decision of the chosen answer.
 */
@Composable
fun PermissionApprovalPanel(
  status: ApprovalStatus.AskForPermission,
  modifier: Modifier = Modifier,
  onClick: (PermissionDecision) -> Unit,
) {
  val tool = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool
  Column(
    modifier
      .fillMaxWidth()
      .border(tool.borderWidth, tool.borderColor, RoundedCornerShape(tool.cornerSize))
      .padding(8.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // A null missingPermissions draws an empty bordered panel.
    status.missingPermissions.orEmpty().forEach { request -> PermissionQuestion(request, onClick) }
  }
}

/**
 * Asks for the permissions the call of [handler] waits for, while it waits, and sets the call's
 * approval from the answer: approved or rejected; other decisions leave it waiting.
 */
@Composable
fun PermissionApprovalPanel(handler: ToolHandlerWithApproval, modifier: Modifier = Modifier) {
  // collectAsState recomposes on each new handler state, so the panel disappears once the status
  // moves on from AskForPermission.
  val status = handler.state.collectAsState().value.approvalStatus
  if (status !is ApprovalStatus.AskForPermission) return
  PermissionApprovalPanel(status, modifier) { decision ->
    val provider = handler.approvalProvider as? SettableApprovalProvider
    // When the handler's approval provider is not a SettableApprovalProvider, the cast yields null
    // and no status is set.
    when (decision) {
      is PermissionDecision.Approved -> provider?.setApprovalStatus(ApprovalStatus.ManuallyApproved)
      is PermissionDecision.Denied -> provider?.setApprovalStatus(ApprovalStatus.Rejected)
      else -> {}
    }
  }
}

/**
 * Draws one request: its markdown question, the checkboxes of its options, then one button per
 * option.
 */
@Composable
private fun PermissionQuestion(
  request: PermissionRequest.ApprovalOptions,
  onClick: (PermissionDecision) -> Unit,
) {
  // Link clicks in the question go to the request's own handler, and are ignored when it has none.
  Markdown(request.question, onUrlClick = { url -> request.onUrlClick?.invoke(url) })
  // sortedByDescending on a Boolean puts default options first, because true sorts above false.
  // The sort is stable, so the other options keep their order. remember(request) sorts only once
  // per request.
  val options = remember(request) { request.options.sortedByDescending { it.isDefault } }
  // The checkboxes of all options are drawn together above the buttons, whichever option they
  // belong to.
  options.flatMap { it.checkboxes }.forEach { PermissionCheckbox(it) }
  FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    for (option in options) {
      // option.select() builds the decision when the button is clicked, after the user has set the
      // checkboxes.
      val choose = { onClick(option.select()) }
      if (option.isDefault) {
        DefaultButton(onClick = choose) { Text(option.optionName) }
      } else {
        OutlinedButton(onClick = choose) { Text(option.optionName) }
      }
    }
  }
}

/**
 * Mirrors checkbox.checked in Compose state so the mark redraws on click. Each click updates both
 * the local state and the Checkbox object the request holds.
 */
@Composable
private fun PermissionCheckbox(checkbox: PermissionRequest.Checkbox) {
  var checked by remember(checkbox) { mutableStateOf(checkbox.checked) }
  Row(
    Modifier.clickable {
      checked = !checked
      checkbox.checked = checked
    },
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Unicode ballot box glyphs draw the checked and empty marks.
    Text(if (checked) "\u2611" else "\u2610")
    Markdown(checkbox.label)
  }
}
