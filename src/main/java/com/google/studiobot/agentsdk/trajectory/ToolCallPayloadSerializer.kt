package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.collectSubAgentTools
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.McpPayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.intellij.openapi.diagnostic.Logger
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Serializer to convert between dynamic payload types and persisted payloads. */
internal class ToolCallPayloadSerializer(
  allTools: List<Tool<*>>,
  agentConfiguration: AgentConfiguration? = null,
) {

  /**
   * associateBy keeps the last entry per name, so a collected sub-agent tool replaces a same-named
   * one from allTools. A null configuration adds nothing.
   */
  @OptIn(ExperimentalSubAgentsApi::class)
  private val toolMap =
    (allTools + agentConfiguration?.let { collectSubAgentTools(it) }.orEmpty()).associateBy {
      it.name
    }

  /**
   * Serialize payload to [PersistedToolCallPayload] using the given [json] serializer.
   *
   * Depending on the payload type, the serialization id can be different:
   * - For regular tool payload, the [Tool.getSerializationId] of corresponding [Tool] is used as
   *   the serialization id.
   * - For [McpPayload], a special `_McpPayload_` id is used as the serialization id.
   *
   * [toolName] is used to look up corresponding [Tool] from registered tools.
   *
   * @param json Serializer to use for serializing the payload.
   * @param payload The payload to serialize.
   * @param toolName The name of the tool that created the payload, used for looking up the
   *   payload serializer.
   * @return [PersistedToolCallPayload] wrapping the serialized [payload], or `null` if the tool or
   *   its serializer is not found.
   */
  @Suppress("UNCHECKED_CAST")
  fun serialize(
    json: Json,
    payload: ToolCallPayload<*>,
    toolName: String,
  ): PersistedToolCallPayload? {
    // An unmatched tool makes this method return null, and preparePersistableSteps then leaves the
    // step without a persistedPayload.
    val (serializationId, serialized) =
      when (payload) {
        is McpPayload -> "_McpPayload_" to json.encodeToJsonElement(McpPayload.serializer(), payload)

        is ImmutableSubAgentPayload -> {
          val subAgentTool = toolMap[toolName]
          val subAgentPayloadSerializer =
              subAgentTool?.payloadSerializer as? KSerializer<ImmutableSubAgentPayload<*>>
          if (subAgentTool != null && subAgentPayloadSerializer != null) {
            // Nested steps are serialized first, so the sub-agent's own tool payloads persist as
            // PersistedToolCallPayload. This recurses through serialize for any nesting depth.
            val persistedSteps =
                preparePersistableSteps(payload.trajectory.getPersistableSteps(), json)
            // The copy is encoded, so the live trajectory in the payload is left unchanged.
            val copiedTrajectory = payload.trajectory.copy(steps = persistedSteps)
            val copiedPayload = payload.copy(trajectory = copiedTrajectory)
            subAgentTool.serializationId to
                json.encodeToJsonElement(subAgentPayloadSerializer, copiedPayload)
          } else {
            return null
          }
        }

        else -> {
          val subAgentTool = toolMap[toolName]
          val subAgentPayloadSerializer = subAgentTool?.payloadSerializer as? KSerializer<Any>
          if (subAgentTool != null && subAgentPayloadSerializer != null) {
            subAgentTool.serializationId to json.encodeToJsonElement(subAgentPayloadSerializer, payload)
          } else {
            return null
          }
        }
      }
    return PersistedToolCallPayload(serializationId = serializationId, serializedPayload = serialized)
  }

  /**
   * Prepares a list of steps for persistence.
   *
   * For each step, if it is a `ImmutableToolCallStep` and `persistedPayload` is null,
   * it will serialize the payload to `PersistedToolCallPayload`.
   * Other steps are returned as they are.
   */
  fun preparePersistableSteps(
    steps: List<PersistableStep>,
    json: Json,
  ): List<PersistableStep> {
    return steps.map { step ->
      if (step is ImmutableToolCallStep) {
        // Steps already carrying a persisted form are not re-encoded. A step with no payload, or
        // one whose serialize returns null, stays as it is.
        if (step.persistedPayload != null) step
        else step.payload?.let { serialize(json, it, step.toolName) }?.let { step.copy(persistedPayload = it) } ?: step
      } else {
        step
      }
    }
  }

  /**
   * Iterates over a list of deserialized steps and creates a new `ImmutableToolCallStep`
   * with the `payload` field populated for each `PersistedToolCallPayload`.
   */
  fun inflatePayloadsInDeserializedSteps(
    steps: List<PersistableStep>,
    json: Json,
  ): List<PersistableStep> {
    return steps.map { step -> if (step is ImmutableToolCallStep) inflatePayload(json, step) else step }
  }

  /**
   * Creates a new `ImmutableToolCallStep` with the `payload` field populated from
   * the `PersistedToolCallPayload` of the input step.
   * If the `PersistedToolCallPayload` is absent, the step is returned unchanged.
   * If deserialization fails, it returns a copy of the step with the
   * `PersistedToolCallPayload` set to `null`.
   */
  internal fun inflatePayload(json: Json, step: ImmutableToolCallStep): ImmutableToolCallStep {
    val persisted = step.persistedPayload ?: return step
    // Clear the persisted payload when it can't be deserialized.
    val payload = inflatePayload(json, step.toolName, persisted.serializationId, persisted.serializedPayload)
    // Dropping the unreadable JSON means a later preparePersistableSteps serializes from
    // step.payload instead of keeping it.
    return payload?.let { step.copy(payload = it) } ?: step.copy(persistedPayload = null)
  }

  /**
   * Deserialize a [ToolCallPayload] from a [JsonElement] using the serialization id
   * and the [toolName].
   *
   * First obtain the serializer by:
   *
   * - If serialization id is "_McpPayload_", use McpPayload.serializer()
   * - Otherwise look up the tool by [toolName]
   * - If the tool is found and its serialization id matches the one in the payload, use tool's
   *   payload serializer
   *
   * Then use the obtained serializer to deserialize the [ToolCallPayload]. If the serializer is not
   * found, `null` is returned. Sub-agent payloads also get the payloads of their trajectory steps
   * inflated.
   *
   * Any deserialization error is logged and results in `null`.
   *
   * @param json Deserializer to use for deserializing the payload.
   * @param toolName The name of the tool that created the payload, used for looking up the
   *   payload serializer.
   * @param serializationId The serialization id of the payload type.
   * @param jsonElement [JsonElement] to deserialize.
   * @return Deserialized [ToolCallPayload], or `null` if deserialization failed.
   */
  @Suppress("UNCHECKED_CAST")
  private fun inflatePayload(
    json: Json,
    toolName: String,
    serializationId: String,
    jsonElement: JsonElement,
  ): ToolCallPayload<*>? {
    try {
      // MCP payloads bypass tool lookup, so they inflate even when no tool named toolName is
      // registered.
      if (serializationId == "_McpPayload_")
        return json.decodeFromJsonElement(McpPayload.serializer(), jsonElement)

      val subAgentTool = toolMap[toolName]
      // A stored id that differs from the tool's current serializationId yields null rather than
      // decoding with a mismatched serializer.
      val payloadSerializer =
        subAgentTool
          ?.takeIf { it.serializationId == serializationId }
          ?.payloadSerializer as KSerializer<ToolCallPayload<*>>?
      val payload = payloadSerializer?.let { json.decodeFromJsonElement(it, jsonElement) }
      // Mirrors serialize: nested step payloads are inflated recursively. Each nested failure only
      // clears that step's persisted payload.
      if (payload is ImmutableSubAgentPayload) {
        val trajectory = payload.trajectory
        val deserializedSteps = inflatePayloadsInDeserializedSteps(trajectory.getPersistableSteps(), json)
        val deserializedTrajectory = trajectory.copy(steps = deserializedSteps)
        return payload.copy(trajectory = deserializedTrajectory)
      }
      return payload
    } catch (t: Throwable) {
      Logger.getInstance(ToolCallPayloadSerializer::class.java)
        .warn("Error deserializing step with $serializationId", t)
      return null
    }
  }
}
