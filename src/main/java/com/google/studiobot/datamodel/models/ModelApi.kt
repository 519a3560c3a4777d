package com.google.studiobot.datamodel.models

import kotlinx.coroutines.flow.Flow

/** A model that answers [ModelRequest]s. */
interface ModelApi {
  /** What the model is and who provides it. */
  val config: ModelConfig

  /**
   * Sends [request] and streams the answer as deltas: text, thoughts and tool calls arrive in
   * pieces, a tool call is whole once a delta marks it complete. Failures are thrown as
   * StatusRuntimeException.
   */
  fun streamGenerateContent(request: ModelRequest): Flow<ModelResponse>
}
