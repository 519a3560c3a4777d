// Host stand-in: the IDE's assistant ModelConfig, the description of a model.
package com.android.tools.idea.studiobot

/**
 * The model [displayName] of the provider [providerName], implemented by [providerClass]; it reads
 * [inputTokenLimit] tokens per request and may show the user's tier ([supportsTierChip]).
 */
data class ModelConfig(
  val displayName: String,
  val providerName: String?,
  val providerClass: String,
  val inputTokenLimit: Long = 128_000L,
  val supportsTierChip: Boolean = false,
)
