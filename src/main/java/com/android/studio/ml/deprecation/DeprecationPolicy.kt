package com.android.studio.ml.deprecation

/** Whether the assistant's service still serves this IDE version. */
data class DeprecationPolicy(val status: DeprecationStatus) {
  /** The stages of the service's end for this IDE version. */
  enum class DeprecationStatus {
    SUPPORTED,
    UNSUPPORTED,
  }

  /** True while the service still answers this IDE version. */
  val isGeminiServiceSupported: Boolean
    get() = status != DeprecationStatus.UNSUPPORTED
}
