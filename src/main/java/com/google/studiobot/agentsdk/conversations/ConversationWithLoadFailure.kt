/*
 * Stands in for a conversation whose content could not be read from disk. The companion's create
 * builds a fixed state whose trajectory holds a single error log step, and the init block wraps
 * that state and its metadata in read-only state flows that nothing here updates afterwards. Every
 * action the conversation interface offers is a no-op: listeners are not kept, and queries,
 * configuration, rollbacks, clears and stops have no effect.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Conversation context for use when a conversation fails to load. */
internal class ConversationWithLoadFailure private constructor(state: ConversationState) :
  Conversation {
  override val metadata: StateFlow<ConversationMetadata>
  override val state: StateFlow<ConversationState>

  /**
   * Reads from the metadata flow, which starts from the same metadata as the state flow, so both
   * report one id.
   */
  override val id: String
    get() = metadata.value.id

  override fun addListener(listener: ConversationListener) {}

  override fun removeListener(listener: ConversationListener) {}

  override suspend fun configureWith(
    model: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ) {}

  override suspend fun submitUserQuery(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
  ) {}

  override suspend fun rollback(removeLastUserQuery: Boolean) {}

  override suspend fun clear() {}

  override suspend fun stop() {}

  /**
   * Callers get null because no storage backs this conversation.
   */
  override suspend fun getBlobFactory(): BlobFactory? {
    return null
  }

  companion object {
    /** Returns a conversation context whose trajectory shows the load error. */
    fun create(
      metadata: PersistedMetadata,
      directory: Path,
      errorMessage: String?,
    ): Conversation {
      // With directory d and message "bad", the text is the failure line, a "Location: d" line, a
      // blank line, then "bad". A null message leaves the text ending after the location line.
      var text =
        "Failed to load the conversation content from disk\nLocation: ${directory}\n"
      if (errorMessage != null) {
        text += "\n$errorMessage"
      }
      val userLog =
        UserLogStepImpl(
          "step_1",
          text,
          Severity.ERROR,
        )
      val trajectory =
        ImmutableTrajectory(id = metadata.id, steps = listOf(userLog))

      // Model id, prompt tokens and summary count are left at their defaults of null, zero and
      // zero.
      val state =
        ConversationState(
          metadata =
            ConversationMetadata(
              id = metadata.id,
              title = metadata.title,
              status = ConversationStatus.READY,
              timestamps =
                ConversationTimestamps(
                  creationTime = metadata.creationTime,
                  lastUserQueryTime = metadata.lastUserQueryTime,
                  lastModificationTime = metadata.lastModificationTime,
                ),
            ),
          trajectory = trajectory,
          userRequests = mapOf(),
        )
      return ConversationWithLoadFailure(state)
    }
  }

  init {
    // Both flows start from the one state passed in, so metadata.value equals
    // state.value.metadata.
    val errorFlow = MutableStateFlow<ConversationState>(state)
    this.state = errorFlow.asStateFlow()
    val metadataFlow = MutableStateFlow<ConversationMetadata>(state.metadata)
    this.metadata = metadataFlow.asStateFlow()
  }
}
