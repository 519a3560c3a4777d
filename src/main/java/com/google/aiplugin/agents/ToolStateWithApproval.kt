package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus

/** The state of a tool call that may need the user's approval. */
interface ToolStateWithApproval {
  /** The approval status, or null while nothing has been asked or decided. */
  val approvalStatus: ApprovalStatus?
}
