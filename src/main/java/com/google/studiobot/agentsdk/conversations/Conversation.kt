package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import kotlinx.coroutines.flow.StateFlow

interface Conversation {
  val id: String

  /**
   * Both are StateFlows, so a new collector gets the current value at once.
   */
  val metadata: StateFlow<ConversationMetadata>
  val state: StateFlow<ConversationState>

  fun addListener(listener: ConversationListener)

  fun removeListener(listener: ConversationListener)

  suspend fun configureWith(
    model: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  )

  suspend fun submitUserQuery(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
  )

  suspend fun stop()

  /**
   * By default the last user query is kept; pass true to remove it too.
   */
  suspend fun rollback(removeLastUserQuery: Boolean = false)

  /**
   * Sends [query] in place of the last user query, the step numbered [stepIndex]: that query and
   * what followed it are rolled back first. With no [stepIndex] the query is just sent.
   */
  suspend fun processLastUserQuery(query: String, stepIndex: Int?) {
    if (stepIndex != null) rollback(removeLastUserQuery = true)
    submitUserQuery(query, emptyList(), emptyList())
  }

  suspend fun clear()

  suspend fun getBlobFactory(): BlobFactory?
}
