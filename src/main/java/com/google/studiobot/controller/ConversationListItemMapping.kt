package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.ui.ConversationListItemUiState
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Extension to convert [ConversationMetadata] to [ConversationListItemUiState].
 */
internal fun ConversationMetadata.toConversationUiState(
  isSelected: Boolean,
  isDeletable: Boolean,
  isOpenInNewTabEnabled: Boolean,
): ConversationListItemUiState {
  return ConversationListItemUiState(
    id = id,
    title = title,
    isSelected = isSelected,
    status = status,
    timestamp = timestamps.lastModificationTime,
    relativeTimeText = timestamps.lastModificationTime.formatRelativeTime(),
    isDeletable = isDeletable,
    isOpenInNewTabEnabled = isOpenInNewTabEnabled,
  )
}

/**
 * Helper to convert a timestamp to a nice relative string like "2h" or "3d".
 * The timestamp is in epoch milliseconds.
 */
private fun Long.formatRelativeTime(): String {
  // The clock is read on every call, so the string reflects the moment of mapping and does not
  // refresh by itself.
  val now = Clock.System.now()
  val then = Instant.fromEpochMilliseconds(this)
  val diff = now - then

  // Units truncate. A 90-minute difference gives "1h" and 36 hours gives "1d". A timestamp in the
  // future has a negative difference and shows "Just now".
  return when {
    diff < 1.minutes -> "Just now"
    diff < 1.hours -> "${diff.inWholeMinutes}m"
    diff < 24.hours -> "${diff.inWholeHours}h"
    else -> "${diff.inWholeDays}d"
  }
}
