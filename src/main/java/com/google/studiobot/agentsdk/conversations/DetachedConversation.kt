package com.google.studiobot.agentsdk.conversations

import java.nio.file.Path

/** A conversation owned by its creator, outside the conversation list. */
interface DetachedConversation : Conversation {
  /** Stops the conversation and releases it. */
  suspend fun close()

  /** Writes the conversation and its blobs to [directory]. */
  suspend fun save(directory: Path)

  /** Runs [block] on this conversation and closes it afterwards. */
  suspend fun <R> use(block: suspend (DetachedConversation) -> R): R =
    try {
      block(this)
    } finally {
      close()
    }
}
