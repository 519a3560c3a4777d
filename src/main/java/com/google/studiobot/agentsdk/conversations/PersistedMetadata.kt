/*
 * Holds a conversation's persisted metadata as a serializable record: id, agent configuration,
 * optional title and model id, next trajectory id, and three timestamps.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfigurationData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under the name ConversationMetadata, and any field with a default takes that default
 * when absent from the input.
 */
@Serializable
@SerialName("ConversationMetadata")
internal data class PersistedMetadata(
  val version: Int = 2,
  val id: String,
  val agentConfiguration: AgentConfigurationData,
  val title: String? = null,
  val trajectoryNextId: Int = 0,
  val creationTime: Long = 0L,
  val lastUserQueryTime: Long = 0L,
  val lastModificationTime: Long = 0L,
  val modelId: PersistedModelId? = null,
)
