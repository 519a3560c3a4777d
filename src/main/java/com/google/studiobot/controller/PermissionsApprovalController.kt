package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Shows the first permission request of the active conversation and answers it with the option
 * the user picks.
 */
class PermissionsApprovalController(
  @Suppress("unused") private val project: Project,
  coroutineScope: CoroutineScope,
  private val activeConversation: StateFlow<SelectedConversation?>,
) {
  /** The pending request, or none. */
  val uiState: StateFlow<PermissionsApprovalUiState> =
    activeConversation
      .map { selected ->
        selected?.pendingRequest()?.let { (key, request) -> request.toUiState(key) }
      }
      .map { it ?: PermissionsApprovalUiState.NothingToApprove }
      .stateIn(coroutineScope, SharingStarted.Eagerly, PermissionsApprovalUiState.NothingToApprove)

  /** Answers the request the event names; an answer to a request no longer pending is ignored. */
  fun handleEvent(event: PermissionsApprovalEvent) {
    when (event) {
      is PermissionsApprovalEvent.SelectOption -> {
        val key = UserRequestKey(event.trajectoryId, event.stepId)
        val request =
          activeConversation.value?.state?.userRequests?.get(key) as? PermissionRequestPayload
            ?: return
        // Choosing may update permission settings, so it runs off the UI's event handling.
        ApplicationManager.getApplication().executeOnPooledThread {
          request.sendUserRequestResult(request.select(event.optionIndex))
        }
      }
    }
  }

  private fun SelectedConversation.pendingRequest():
    Pair<UserRequestKey, PermissionRequestPayload>? =
    state.userRequests.entries.firstNotNullOfOrNull { (key, request) ->
      (request as? PermissionRequestPayload)?.let { key to it }
    }

  private fun PermissionRequestPayload.toUiState(key: UserRequestKey): PermissionsApprovalUiState {
    val options = approvalOptions.first().options
    return PermissionsApprovalUiState.Pending(
      trajectoryId = key.trajectoryId,
      stepId = key.stepId,
      question = approvalOptions.joinToString("\n\n") { it.question },
      options = options.map { it.optionName },
      defaultOptionIndex = options.indexOfFirst { it.isDefault }.coerceAtLeast(0),
    )
  }
}
