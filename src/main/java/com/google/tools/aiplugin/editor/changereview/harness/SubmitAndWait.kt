package com.google.tools.aiplugin.editor.changereview.harness

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import kotlinx.coroutines.CompletableDeferred

/**
 * Sends [prompt] to [conversation] as a user query and suspends until the agent has finished
 * answering it; throws the error the run ended with, if any.
 */
suspend fun submitAndWait(conversation: Conversation, prompt: String) {
  val finished = CompletableDeferred<Unit>()
  val listener =
    object : ConversationListener {
      override fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {
        event.error?.let(finished::completeExceptionally) ?: finished.complete(Unit)
      }
    }
  conversation.addListener(listener)
  try {
    conversation.submitUserQuery(prompt, emptyList(), emptyList())
    finished.await()
  } finally {
    conversation.removeListener(listener)
  }
}
