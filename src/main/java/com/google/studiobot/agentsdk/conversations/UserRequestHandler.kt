package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow

/** The resolution of a conversation's pending user requests. */
interface UserRequestHandler {
  /** The conversation's pending user requests. */
  val requests: StateFlow<Map<UserRequestKey, UserRequest<*>>>

  /**
   * Adds a new blocking user request to the requests and returns a [CompletableDeferred] gate
   * resolved when the user responds to the request.
   */
  fun <ResultT> addNewRequest(
    trajectoryId: String,
    step: MutableToolCallStep,
    request: UserRequest<ResultT>,
  ): CompletableDeferred<ResultT>

  /** Clears all pending user requests. */
  fun clear()
}
