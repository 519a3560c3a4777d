// Host stand-in: the IDE's assistant ModelConfig, the description of a model.
package com.android.tools.idea.studiobot

/** The model [displayName] of the provider [providerName], implemented by [providerClass]. */
data class ModelConfig(
  val displayName: String,
  val providerName: String?,
  val providerClass: String,
)
