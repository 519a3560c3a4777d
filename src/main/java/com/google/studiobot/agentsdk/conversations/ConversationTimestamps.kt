package com.google.studiobot.agentsdk.conversations

/** When a conversation was created, last queried and last changed, in epoch milliseconds. */
data class ConversationTimestamps(
  val creationTime: Long = 0L,
  val lastUserQueryTime: Long = 0L,
  val lastModificationTime: Long = 0L,
)
