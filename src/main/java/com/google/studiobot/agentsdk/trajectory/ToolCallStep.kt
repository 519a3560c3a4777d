package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.tools.Response
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** A call of a tool by the model. */
interface ToolCallStep : Step {
  /** The called tool. */
  val toolName: String

  /** The arguments, as parsed from the model's JSON. */
  val args: Map<String, Any?>

  /** What the tool shows of the call. */
  val payload: ToolCallPayload<*>?

  /** The tool's answer; its status is UNDEFINED_STATUS until the tool answered. */
  val response: Response

  /** The call the model made, when a handler redirected it to another tool. */
  val originalCallInfo: OriginalCallInfo?

  override val type: StepType
    get() = StepType.TOOL_CALL
}

/** The tool name and arguments of a call before it was redirected. */
@Serializable
data class OriginalCallInfo(
  val toolName: String,
  @Serializable(with = ArgsSerializer::class) val args: Map<String, Any?>,
)

/**
 * A tool call while it runs: the handler sets its [status], [payload] and [response]. Once done
 * the trajectory replaces it by an [ImmutableToolCallStep].
 */
abstract class MutableToolCallStep : ToolCallStep {
  abstract override var status: StepStatus

  /** The arguments as the model sent them; null if the step has none to create a handler from. */
  abstract val rawArgs: Map<String, Any?>?

  /** Time spent waiting for the user, in milliseconds. */
  var blockedDurationMs: Long = 0L

  final override var payload: ToolCallPayload<*>? = null
    private set

  final override var response: Response = Response.UNDEFINED
    @JvmName("assignResponse") set

  /** Sets the tool's answer. */
  fun setResponse(response: Response) {
    this.response = response
  }

  /** Replaces what the call shows, and tells the trajectory. */
  fun updatePayload(payload: ToolCallPayload<*>) {
    this.payload = payload
    onPayloadChanged()
  }

  /** Changes the current payload in place with [update], and tells the trajectory. */
  fun updatePayload(update: (ToolCallPayload<*>) -> Unit) {
    payload?.let(update)
    onPayloadChanged()
  }

  /** Called after the payload changed. */
  protected open fun onPayloadChanged() {}

  /** A trajectory that holds only this step, for running a tool outside of an agent. */
  fun callToolTrajectory(): Trajectory {
    val step = this
    return object : Trajectory {
      override val id: String = "call-${step.id}"
      override val steps: List<Step> = listOf(step)
      override val executionSteps: List<Step> = steps
      override val timelineSteps: List<Step> = steps
    }
  }
}

/**
 * The running form of a tool call. [onTrajectoryChangeCallback] hears of each status and payload
 * change, [statusChangeCallback] gets the old and new status.
 */
data class MutableToolCallStepImpl(
  override val toolName: String,
  override val args: Map<String, Any?>,
  override val id: String = UUID.randomUUID().toString(),
  override val originalCallInfo: OriginalCallInfo? = null,
  val onTrajectoryChangeCallback: (StepStatus) -> Unit = {},
  val statusChangeCallback: (ToolCallStep, StepStatus, StepStatus) -> Unit = { _, _, _ -> },
) : MutableToolCallStep() {
  override val rawArgs: Map<String, Any?>
    get() = args

  override var status: StepStatus = StepStatus.RUNNING
    set(value) {
      val old = field
      field = value
      onTrajectoryChangeCallback(value)
      if (old != value) statusChangeCallback(this, old, value)
    }

  override fun onPayloadChanged() {
    onTrajectoryChangeCallback(status)
  }

  override fun toString(): String = "ToolCall($toolName, $args, $status)"
}

/**
 * A tool call as published and saved. [payload] lives in memory only; [persistedPayload] is its
 * saved form. [finalState] is false for a call that was still running when it was captured.
 */
@Serializable
@kotlinx.serialization.SerialName("ToolCallStep")
data class ImmutableToolCallStep(
  override val id: String,
  override val toolName: String,
  @Serializable(with = ArgsSerializer::class) override val args: Map<String, Any?>,
  override val response: Response = Response.UNDEFINED,
  override val status: StepStatus,
  val humanReadableDescriptionCompleted: Boolean = false,
  val busy: Boolean = false,
  val finalState: Boolean = status.isFinalState,
  @Transient override val payload: ToolCallPayload<*>? = null,
  val persistedPayload: PersistedToolCallPayload? = null,
  override val originalCallInfo: OriginalCallInfo? = null,
  val blockedDurationMs: Long = 0L,
) : ToolCallStep, PersistableStep {
  override fun isFinalState(): Boolean = finalState

  override fun toString(): String = "ToolCall($toolName, $args, $status, $response)"
}

/** The saved form of a payload: the tool's [serializationId] and the encoded payload. */
@Serializable
data class PersistedToolCallPayload(
  val serializationId: String,
  val serializedPayload: JsonElement,
)

/** Saves tool arguments (strings, numbers, booleans, lists and maps) as JSON. */
internal object ArgsSerializer : KSerializer<Map<String, Any?>> {
  override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

  override fun serialize(encoder: Encoder, value: Map<String, Any?>) =
    encoder.encodeSerializableValue(JsonObject.serializer(), toJson(value) as JsonObject)

  override fun deserialize(decoder: Decoder): Map<String, Any?> =
    decoder.decodeSerializableValue(JsonObject.serializer()).mapValues { fromJson(it.value) }

  private fun toJson(value: Any?): JsonElement =
    when (value) {
      null -> JsonNull
      is JsonElement -> value
      is String -> JsonPrimitive(value)
      is Number -> JsonPrimitive(value)
      is Boolean -> JsonPrimitive(value)
      is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
      is Iterable<*> -> JsonArray(value.map { toJson(it) })
      else -> JsonPrimitive(value.toString())
    }

  private fun fromJson(element: JsonElement): Any? =
    when (element) {
      JsonNull -> null
      is JsonPrimitive ->
        if (element.isString) element.content
        else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
      is JsonObject -> element.mapValues { fromJson(it.value) }
      is JsonArray -> element.map { fromJson(it) }
    }
}
