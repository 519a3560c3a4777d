package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** The conversations of a project: the saved ones, loaded at start, and new ones. */
interface ConversationManager {
  /** The state of the conversation list. */
  val conversationsState: StateFlow<ConversationsState>

  /** A new conversation of the list, with [agentConfiguration]. */
  fun createConversation(agentConfiguration: AgentConfiguration): Conversation

  /**
   * A conversation outside the list, living in [parentCoroutineScope] until it is closed; it is
   * not saved.
   */
  fun createDetachedConversation(
    agentConfig: AgentConfiguration,
    parentCoroutineScope: CoroutineScope,
  ): DetachedConversation

  /** The conversation [id] of the list, loaded if needed, or null if there is none. */
  suspend fun getConversation(id: String): Conversation?

  /** Stops conversation [id], removes it from the list and deletes its files. */
  suspend fun deleteConversation(id: String)

  /** Loads the saved conversations again after a failed or locked load. */
  fun retryLoad()

  /** The conversation as a JSON bundle that [importConversationBundle] reads. */
  suspend fun saveConversationBundle(conversation: Conversation): String

  /** Adds the conversation of a JSON bundle to the list; null if the bundle holds none. */
  suspend fun importConversationBundle(json: String): Conversation?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ConversationManager =
      project.getService(ConversationManager::class.java)
  }
}
