package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A [ReadUrlHandler] that restores the state of an earlier read URL tool call. It is never
 * invoked.
 */
class RestoredReadUrlHandler(
  override val args: ReadUrlArgsV1,
  override val approvalProvider: SettableApprovalProvider? = null,
  val wasApproved: Boolean,
) : ReadUrlHandler {

  /**
   * Keeps the recorded approval, because nothing here ever updates it.
   */
  override val state: StateFlow<DefaultToolStateWithApproval> =
    MutableStateFlow(
      DefaultToolStateWithApproval(if (wasApproved) ApprovalStatus.AutoApproved else ApprovalStatus.Rejected)
    ).asStateFlow()

  /**
   * A restored call only redisplays the earlier result, so running it again is an error.
   */
  override suspend fun handle(): Response? {
    throw IllegalStateException("RestoredReadUrlHandler should not be invoked")
  }
}
