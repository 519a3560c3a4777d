package com.android.studio.ml

/** Which model ([modelId] of [serviceName]) and which turn ([trajectoryId]) an event is about. */
data class SmlMetadata(
  val modelId: String? = null,
  val serviceName: String? = null,
  val trajectoryId: String? = null,
)
