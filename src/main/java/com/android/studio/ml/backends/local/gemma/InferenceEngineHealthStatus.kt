package com.android.studio.ml.backends.local.gemma

/** Whether the local inference engine answers, and if not, whether one is installed at all. */
sealed class InferenceEngineHealthStatus {
  /** The engine answers its health check. */
  data object Healthy : InferenceEngineHealthStatus()

  /** The engine does not answer; [engineInstalled] tells whether its binary is configured. */
  data class Unhealthy(val engineInstalled: Boolean) : InferenceEngineHealthStatus()

  /** No engine binary is configured. */
  data object NoInferenceEngine : InferenceEngineHealthStatus()
}
