package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus

/**
 * The plain [ToolStateWithApproval].
 *
 * @param isValidInput whether the call's arguments were accepted.
 */
data class DefaultToolStateWithApproval(
  override val approvalStatus: ApprovalStatus? = null,
  val isValidInput: Boolean = true,
) : ToolStateWithApproval
