package com.google.studiobot.agentsdk.conversations

/** The state of a project's conversation list. */
sealed interface ConversationsState {
  /** The manager exists but has not started loading. */
  data object Created : ConversationsState

  /** The saved conversations are being read. */
  data object Loading : ConversationsState

  /** The list is read: the metadata of every open conversation. */
  data class Loaded(val conversations: List<ConversationMetadata>) : ConversationsState

  /** The manager is shut down. */
  data object Closed : ConversationsState

  /** The storage is in use by another IDE instance. */
  data object Locked : ConversationsState
}
