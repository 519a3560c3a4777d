package com.google.studiobot.controller

import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.CodeReference
import com.google.studiobot.ui.api.InMemoryBlob

/**
 * A request from outside the trajectory UI (an action, the chat API) to the UI controller
 * [controllerId]: "TOOL_WINDOW" or the id of an agent editor tab.
 */
sealed interface TrajectoryRequestEvent {
  /** The controller that handles the request. */
  val controllerId: String

  /** Starts a new conversation. */
  data class CreateNewConversation(override val controllerId: String) : TrajectoryRequestEvent

  /** Shows the conversation [conversationId]. */
  data class SelectConversation(override val controllerId: String, val conversationId: String) :
    TrajectoryRequestEvent

  /** Shows the conversation before the selected one. */
  data class MoveToPreviousConversation(override val controllerId: String) : TrajectoryRequestEvent

  /** Shows the conversation after the selected one. */
  data class MoveToNextConversation(override val controllerId: String) : TrajectoryRequestEvent

  /** Shows the next running conversation. */
  data class CycleConversations(override val controllerId: String) : TrajectoryRequestEvent

  /** Adds [reference] to the query box. */
  data class AddCodeReference(override val controllerId: String, val reference: CodeReference) :
    TrajectoryRequestEvent {
    /** The referenced code. */
    val text: String
      get() = reference.text

    /** The file of the code. */
    val filePath: String
      get() = reference.filePath

    /** The first line of the code. */
    val startLine: Int
      get() = reference.startLine

    /** The last line of the code. */
    val endLine: Int
      get() = reference.endLine
  }

  /** Puts [query] into the query box without sending it. */
  data class SetQuery(override val controllerId: String, val query: String) : TrajectoryRequestEvent

  /** Shows [conversationId] and sends it [query] with [blobs] and [payloads]. */
  data class SelectConversationAndSubmitQuery(
    override val controllerId: String,
    val conversationId: String,
    val query: String,
    val blobs: List<InMemoryBlob>,
    val payloads: List<UserQueryStep.UserQueryPayload>,
  ) : TrajectoryRequestEvent
}
