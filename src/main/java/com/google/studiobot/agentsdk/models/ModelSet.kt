package com.google.studiobot.agentsdk.models

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

/**
 * The model assigned to each [ModelSlot], under a [name]; the unnamed set is the default one. A
 * slot without a model uses the agent's model.
 */
data class ModelSet(
  val id: ModelSetId,
  val name: String? = null,
  val models: PersistentMap<ModelSlot, ModelId> = persistentMapOf(),
) {
  /** Where a model comes from; it tells how many tokens of input the model takes. */
  sealed interface Source {
    val inputTokenLimit: Long
  }

  /** The model families of the assistant's service. */
  sealed interface Family : Source {
    /** A model of the Gemini family. */
    data class Gemini(override val inputTokenLimit: Long) : Family
  }

  /** A model of an AI server (a model runtime), whose conversations [agentType] runs. */
  data class AiServer(val agentType: AgentType, override val inputTokenLimit: Long) : Source
}
