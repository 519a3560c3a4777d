package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Model
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.intellij.openapi.project.Project

/**
 * What one run of an [Agent] works with.
 *
 * @param sessionId the conversation the run belongs to.
 * @param permissions decides which tool actions are allowed.
 * @param documentTracker remembers the files the agent read, to notice edits made meanwhile.
 * @param model the model the run talks to, or null when none is available.
 * @param sessionStorage where the run's tools keep files.
 * @param rootSessionStorage where the tools of the top-level run keep files.
 * @param incomingPermissions requests the user approved for the rest of the run.
 * @param onToolCall told of the handler of each tool call as it starts, so the user can follow
 *   the call and answer its approval requests.
 */
data class InvocationContext(
  val project: Project,
  val sessionId: String,
  val permissions: PermissionChecker,
  val documentTracker: AgentDocumentTracker,
  val model: Model?,
  val sessionStorage: SessionStorage,
  val rootSessionStorage: SessionStorage = sessionStorage,
  val incomingPermissions: MutableSet<PermissionRequest> = mutableSetOf(),
  val onToolCall: (ToolHandler) -> Unit = {},
) {
  /** This context with [permissions] deciding the tool actions. */
  fun withPermissions(permissions: PermissionChecker) = copy(permissions = permissions)
}
