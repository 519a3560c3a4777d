package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.intellij.openapi.application.readAction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Action that looks up the permission decision in a read action and reports it on the main thread.
 *
 * @param rowOnChoice Callback with the [PermissionDecision].
 */
private class PermissionDecisionAction(
  private val approvalOptions: PermissionRequest.ApprovalOptions,
  private val rowOnChoice: (PermissionDecision) -> Unit,
) {
  suspend fun invoke() {
    // Only ApprovalOptionsImpl is accepted; any other implementation throws ClassCastException.
    val options = approvalOptions as AbstractPermissionRequest.ApprovalOptionsImpl
    val context = PermissionChecker.Context(options.project, options.permissionChecker)
    // getDecision runs inside a read action.
    val decision = readAction {
      options.permissionChecker.getDecision(context, options.request)
    }
    // The callback runs on the main dispatcher after the read action has finished.
    withContext(Dispatchers.Main) { rowOnChoice(decision) }
  }
}
