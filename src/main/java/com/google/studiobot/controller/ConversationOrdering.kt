package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.conversations.ConversationStatus

/**
 * The conversations as the UI lists them: those waiting for the user first, then the running
 * ones, then the rest; the most recently modified first within each group.
 */
fun List<ConversationMetadata>.sortedByState(): List<ConversationMetadata> =
  sortedWith(
    compareBy<ConversationMetadata> {
        when (it.status) {
          ConversationStatus.WAITING_FOR_USER -> 0
          ConversationStatus.RUNNING -> 1
          else -> 2
        }
      }
      .thenByDescending { it.timestamps.lastModificationTime }
  )
