/*
 * Tracks which conversation is active and publishes it, together with that conversation's live
 * state, as a StateFlow. A selection request is combined with the manager's conversation list and
 * resolved only once that list is loaded: an existing conversation is looked up, an empty one is
 * reused or created, or the first loadable conversation is picked, and the manager creates a new
 * one when nothing loads. After resolving, the selection is rewritten to name the resolved id, so
 * later list updates re-resolve the same conversation. The conversation's own state flow is then
 * followed until a different conversation is resolved.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.conversations.ConversationsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

class ActiveConversationOrchestrator(
    private val conversationManager: ConversationManager,
    coroutineScope: CoroutineScope,
    initialConversationId: String? = null,
) {
  /**
   * Holds the caller's request; resolution later replaces it with ExistingConversation for the id
   * it actually resolved.
   */
  private val _conversationSelection =
      MutableStateFlow<ConversationSelection>(
          if (initialConversationId != null) {
            ConversationSelection.ExistingConversation(initialConversationId)
          } else {
            ConversationSelection.LatestOrCreate
          }
      )

  /**
   * Seeded before the list loads, so it can briefly hold an id that resolution replaces, e.g. when
   * getConversation returns null for that id.
   */
  private val _activeConversationId = MutableStateFlow<String?>(initialConversationId)
  val activeConversationId: StateFlow<String?> =
      _activeConversationId.asStateFlow()

  /**
   * Stays null until conversationsState is Loaded; Eagerly starts collecting in the given scope as
   * soon as this object is built.
   */
  val activeConversation: StateFlow<SelectedConversation?> =
      combine(
              _conversationSelection,
              conversationManager.conversationsState,
          ) { selection, state ->
            Pair(selection, state)
          }
          // Resolves the selection to a concrete conversation once the list is loaded.
          .mapLatest { (selection, state) ->
            if (state !is ConversationsState.Loaded) return@mapLatest null
            val conversation =
                when (selection) {
                  is ConversationSelection.EmptyConversation -> {
                    // A conversation with no user query is reused, so selecting EmptyConversation
                    // twice in a row yields the same conversation rather than a second new one.
                    val existingEmpty = state.conversations.firstOrNull { !it.hasUserQuery() }
                    if (existingEmpty != null) {
                      conversationManager.getConversation(existingEmpty.id)
                          ?: getLatestOrCreate(state.conversations)
                    } else {
                      conversationManager.createConversation(AgentConfigurations.genericAgent())
                    }
                  }
                  is ConversationSelection.ExistingConversation ->
                      conversationManager.getConversation(selection.id)
                          ?: getLatestOrCreate(state.conversations)
                  is ConversationSelection.LatestOrCreate -> {
                    getLatestOrCreate(state.conversations)
                  }
                }
            _activeConversationId.value = conversation.id
            // Pinning the selection to the resolved id means a later list emission re-resolves the
            // same conversation instead of picking or creating another; the inequality guard
            // avoids rewriting an unchanged selection.
            val expectedSelection = ConversationSelection.ExistingConversation(conversation.id)
            if (_conversationSelection.value != expectedSelection) {
              _conversationSelection.value = expectedSelection
            }
            conversation
          }
          .transformLatest { conv ->
            val conversationState = conv?.state
            // Each state emitted by the conversation becomes a SelectedConversation;
            // transformLatest drops the previous conversation's stream when a new one is resolved.
            val flow =
                if (conv != null && conversationState != null) {
                  conversationState.map { state ->
                    SelectedConversation(conv, state)
                  }
                } else {
                  flowOf(null)
                }
            emitAll(flow)
          }
          .stateIn(coroutineScope, SharingStarted.Eagerly, null)

  fun selectConversation(selection: ConversationSelection) {
    _conversationSelection.value = selection
  }

  /**
   * Deletes the conversation [id]; when it was the active one, the first remaining conversation
   * (or a new one) becomes active.
   */
  suspend fun deleteConversation(id: String) {
    conversationManager.deleteConversation(id)
    // Only deleting the active conversation changes the selection; deleting another one leaves the
    // active conversation pinned as it is.
    if (_activeConversationId.value == id) {
      _conversationSelection.value = ConversationSelection.LatestOrCreate
    }
  }

  // Returns the first conversation that can be loaded, in state order, or a new one.
  private suspend fun getLatestOrCreate(conversations: List<ConversationMetadata>): Conversation {
    // Entries whose conversation cannot be loaded are skipped; with an empty list, a new
    // generic-agent conversation is created straight away.
    conversations.sortedByState().forEach { metadata ->
      val conversation = conversationManager.getConversation(metadata.id)
      if (conversation != null) {
        return conversation
      }
    }
    return conversationManager.createConversation(AgentConfigurations.genericAgent())
  }
}
