package com.google.studiobot.agentsdk.conversations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

internal fun loadedStates(map: Map<String, ConversationProxy>): Flow<ConversationsState.Loaded> {
  // combine over zero flows never emits, so an empty map emits Loaded directly.
  return if (map.isEmpty()) {
    flowOf(ConversationsState.Loaded(emptyList()))
  } else {
    val metadataFlows = map.values
      .filter { it.metadata.value.status != ConversationStatus.CLOSED }
      .map { it.metadata }
    combineLoaded(metadataFlows)
  }
}
