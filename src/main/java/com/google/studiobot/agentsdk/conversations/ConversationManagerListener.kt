package com.google.studiobot.agentsdk.conversations

import com.intellij.openapi.extensions.ExtensionPointName

/** Told when conversations of any project are created, loaded or deleted. */
interface ConversationManagerListener {
  fun onConversationCreated(conversation: Conversation) {}

  fun onConversationLoaded(conversation: Conversation) {}

  fun onConversationDeleted(conversation: Conversation) {}

  companion object {
    val EP_NAME: ExtensionPointName<ConversationManagerListener> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.conversationManagerListener")
  }
}

/** What happened to a conversation of a [ConversationManager]. */
internal sealed interface ConversationManagerEvent {
  val conversation: Conversation

  data class Created(override val conversation: Conversation) : ConversationManagerEvent

  data class Loaded(override val conversation: Conversation) : ConversationManagerEvent

  data class Deleted(override val conversation: Conversation) : ConversationManagerEvent
}
