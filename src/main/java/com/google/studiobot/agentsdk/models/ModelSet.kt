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
)
