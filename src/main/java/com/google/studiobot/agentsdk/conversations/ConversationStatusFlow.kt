/*
 * Maps the manager's internal status to the public conversations state flow. Every status except
 * Loaded yields a single constant state.
 */
package com.google.studiobot.agentsdk.conversations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

internal fun ConversationManagerImpl.emitStatusState(status: ConversationManagerImpl.InternalStatus): Flow<ConversationsState> {
  val statusFlow =
    when (status) {
      ConversationManagerImpl.InternalStatus.Created -> flowOf(ConversationsState.Created)
      ConversationManagerImpl.InternalStatus.Loading -> flowOf(ConversationsState.Loading)
      ConversationManagerImpl.InternalStatus.Closed -> flowOf(ConversationsState.Closed)
      ConversationManagerImpl.InternalStatus.Locked -> flowOf(ConversationsState.Locked)
      ConversationManagerImpl.InternalStatus.Loaded ->
        conversationMap.transformLatest { map -> emitAll(loadedStates(map)) }
    }

  return statusFlow
}
