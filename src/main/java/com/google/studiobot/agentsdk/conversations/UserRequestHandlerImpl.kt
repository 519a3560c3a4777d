/*
 * Holds pending user requests in a state flow keyed by trajectory and step id; each request's
 * result callback removes its entry, completes the caller's gate and sets the step back to
 * RUNNING.
 */
package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** A concrete [UserRequestHandler] implementation. */
class UserRequestHandlerImpl : UserRequestHandler {

  @VisibleForTesting
  internal val userRequestMap = MutableStateFlow<Map<UserRequestKey, UserRequest<*>>>(mapOf())

  override val requests: StateFlow<Map<UserRequestKey, UserRequest<*>>> = userRequestMap

  override fun <ResultT> addNewRequest(
    trajectoryId: String,
    step: MutableToolCallStep,
    request: UserRequest<ResultT>,
  ): CompletableDeferred<ResultT> {
    val gate = CompletableDeferred<ResultT>()
    // A second request with the same trajectory and step id replaces the earlier map entry.
    val key = UserRequestKey(trajectoryId, step.id)
    request.setSendUserRequestResult { result ->
      userRequestMap.update { it - key }
      gate.complete(result)
      step.status = StepStatus.RUNNING
    }
    userRequestMap.update {
      it + (key to request)
    }
    return gate
  }

  override fun clear() {
    // Only the map is emptied; gates already returned stay uncompleted.
    userRequestMap.value = mapOf()
  }
}
