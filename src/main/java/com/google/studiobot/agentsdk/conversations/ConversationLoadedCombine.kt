/*
 * Merges the metadata flows of every conversation into one Loaded state, which is rebuilt whenever
 * any of them emits.
 */
package com.google.studiobot.agentsdk.conversations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

internal fun combineLoaded(metadataFlows: List<Flow<ConversationMetadata>>): Flow<ConversationsState.Loaded> {
  return combine(metadataFlows) {
    ConversationsState.Loaded(it.toList())
  }
}
