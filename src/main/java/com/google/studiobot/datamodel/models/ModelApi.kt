package com.google.studiobot.datamodel.models

import com.google.studiobot.agentsdk.models.AgentType
import com.google.studiobot.agentsdk.models.ModelSet
import kotlinx.coroutines.flow.Flow

/** A model that answers [ModelRequest]s. */
interface ModelApi {
  /** What the model is and who provides it. */
  val config: ModelConfig

  /** The agent that runs conversations on the model; null when none is named. */
  val agentType: AgentType?
    get() = null

  /** Where the model comes from: its families or the servers that serve it. */
  val models: List<ModelSet.Source>
    get() = emptyList()

  /**
   * Sends [request] and streams the answer as deltas: text, thoughts and tool calls arrive in
   * pieces, a tool call is whole once a delta marks it complete. Failures are thrown as
   * StatusRuntimeException.
   */
  fun streamGenerateContent(request: ModelRequest): Flow<ModelResponse>
}
