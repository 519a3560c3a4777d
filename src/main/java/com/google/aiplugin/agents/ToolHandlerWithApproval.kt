package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.UserApprovalProvider
import kotlinx.coroutines.flow.StateFlow

/** A [ToolHandler] whose call may wait for the user's approval. */
interface ToolHandlerWithApproval : ToolHandler {
  /** The state of the call, including its approval status. */
  val state: StateFlow<ToolStateWithApproval>

  /** The provider the user's decision comes from, or null when calls are not approved by hand. */
  val approvalProvider: UserApprovalProvider?

  /** A message shown with the approval request, or null for none. */
  val message: String?
    get() = null
}
