package com.android.studio.ml

/** A model call that failed with [status]. */
class StatusRuntimeException(
  val status: Status,
  message: String? = null,
  cause: Throwable? = null,
) : RuntimeException(message ?: status.name, cause)
