package com.google.studiobot.agentsdk.compression

import kotlin.math.ceil

/** Estimates the tokens of a text for one model from its length, [charsPerToken] per token. */
internal class ModelSpecificTokenEstimator(val charsPerToken: Double) {
  fun estimate(text: String): Long = ceil(text.length / charsPerToken).toLong()

  companion object {
    /** The estimator for [modelId]; every model is taken to average four characters a token. */
    @Suppress("UNUSED_PARAMETER")
    fun create(modelId: String): ModelSpecificTokenEstimator = ModelSpecificTokenEstimator(4.0)
  }
}
