package com.google.studiobot.agentsdk.conversations

import kotlinx.serialization.Serializable

/** The stored form of a ModelId: a provider's default model when [id] is null. */
@Serializable
data class PersistedModelId(
  val providerClass: String,
  val providerName: String? = null,
  val id: String? = null,
)
