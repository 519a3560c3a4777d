/*
 * Routes each conversation event to a typed callback. onEvent picks one of seven callbacks by the
 * event's subtype, and every callback does nothing by default, so an implementer overrides only
 * the ones it needs.
 */
package com.google.studiobot.agentsdk.conversations

/** Receives the events of a conversation; override the callbacks of the events of interest. */
interface ConversationListener {
  /** Called for every event; hands it to the callback of its type. */
  fun onEvent(event: ConversationEvent) {
    // An event of any other subtype falls to the empty else branch and is dropped. A new event
    // type reaches a listener only if a branch is added here or onEvent itself is overridden.
    when (event) {
      is ConversationEvent.UserQueryStarted -> onUserQueryStarted(event)
      is ConversationEvent.UserQueryFinished -> onUserQueryFinished(event)
      is ConversationEvent.ToolCallStatusChanged -> onToolCallStatusChanged(event)
      is ConversationEvent.ToolCallFinished -> onToolCallFinished(event)
      is ConversationEvent.ModelRequestStarted -> onModelRequestStarted(event)
      is ConversationEvent.ModelResponseReceived -> onModelResponseReceived(event)
      is ConversationEvent.ModelInteractionFinished -> onModelInteractionFinished(event)
      else -> {}
    }
  }

  fun onUserQueryStarted(event: ConversationEvent.UserQueryStarted) {}

  fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {}

  fun onToolCallStatusChanged(event: ConversationEvent.ToolCallStatusChanged) {}

  fun onToolCallFinished(event: ConversationEvent.ToolCallFinished) {}

  fun onModelRequestStarted(event: ConversationEvent.ModelRequestStarted) {}

  fun onModelResponseReceived(event: ConversationEvent.ModelResponseReceived) {}

  fun onModelInteractionFinished(event: ConversationEvent.ModelInteractionFinished) {}
}
