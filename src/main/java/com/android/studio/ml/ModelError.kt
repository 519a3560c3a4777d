package com.android.studio.ml

/** An error the model's service answered a query with. */
sealed interface ModelError {
  val message: String

  /** The service's usage limit of the user's tier was reached. */
  data class ServerSideRateLimit(override val message: String) : ModelError

  /** Any other error of the service. */
  data class Other(override val message: String) : ModelError
}
