package com.google.studiobot.datamodel.models

/** Sampling settings of a model request. */
data class GenerationConfig(
  val temperature: Double? = null,
  val maxOutputTokens: Int? = null,
  val includeThoughts: Boolean = true,
  val enableWebSearch: Boolean = false,
) {
  companion object {
    /** The settings of agent turns. */
    fun defaultForAgent(): GenerationConfig = GenerationConfig()
  }
}
