package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

/** A [UserApprovalProvider] whose status is set from outside, by the UI or the agent. */
class SettableApprovalProvider(initialStatus: ApprovalStatus = ApprovalStatus.AutoApproved) :
  UserApprovalProvider {
  private val status = MutableStateFlow(initialStatus)

  override val approvalStatus: ApprovalStatus
    get() = status.value

  /** Sets the status; a [ApprovalStatus.Decision] ends any wait for one. */
  fun setApprovalStatus(status: ApprovalStatus) {
    this.status.value = status
  }

  override suspend fun waitForApprovalDecision(): ApprovalStatus.Decision =
    status.filterIsInstance<ApprovalStatus.Decision>().first()
}
