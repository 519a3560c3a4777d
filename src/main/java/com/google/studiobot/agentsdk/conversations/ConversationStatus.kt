package com.google.studiobot.agentsdk.conversations

/** The status of a conversation as shown to the user. */
enum class ConversationStatus {
  READY,
  RUNNING,
  WAITING_FOR_USER,
  CLOSED;

  /** True while the agent works, including while it waits for the user. */
  fun isRunning(): Boolean = this == RUNNING || this == WAITING_FOR_USER
}

/** The status a conversation keeps itself; WAITING_FOR_USER comes from pending requests. */
enum class InternalConversationStatus {
  READY,
  RUNNING,
  CLOSED,
}
