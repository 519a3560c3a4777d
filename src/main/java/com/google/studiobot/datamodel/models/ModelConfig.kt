package com.google.studiobot.datamodel.models

/**
 * Describes one model: its [id] at the provider, the provider's class name ([providerClass]) and,
 * for a provider configured by the user, its [providerName].
 */
data class ModelConfig(
  val id: String,
  val providerClass: String,
  val providerName: String? = null,
  val displayName: String? = null,
  val inputTokenLimit: Long = 128_000L,
  /** True for the model a provider offers when the user picked none. */
  val isDefault: Boolean = false,
  /** True for a model served outside the assistant's own service. */
  val isThirdParty: Boolean = false,
  /** True for a model whose usage counts against the user's tier, shown in the tier badge. */
  val supportsTierChip: Boolean = false,
)
