package com.google.studiobot.agentsdk.tools

import com.google.gson.Gson
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.models.InputSchema
import java.lang.reflect.ParameterizedType
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * A tool the model can call, taking arguments of the serializable class [Args]. The tool is
 * described to the model by its [ToolDescription], [ToolResult] and [ToolArgument] annotations.
 */
interface Tool<Args> {
  /** The name the model calls the tool by. */
  val name: String

  /** Identifies the saved form of this tool's payloads; empty if they are not saved. */
  val serializationId: String
    get() = ""

  /** Saves and loads this tool's payloads; null if they are not saved. */
  val payloadSerializer: KSerializer<out ToolCallPayload<Args>>?
    get() = null

  /** What the model is told of the tool; by default from its [ToolDescription] and [ToolResult]. */
  val toolDescription: ToolDescriptionText
    get() = ToolDescriptionText.of(javaClass)

  /** The arguments the tool takes, as the model is told; by default from [Args]' serializer. */
  val inputSchema: InputSchema
    get() = argsSerializer().descriptor.toInputSchema()

  /** A handler for one call with [args]. */
  fun createHandler(context: ToolContext, args: Args): ToolHandler

  /** A handler for one call with the arguments as the model sent them. */
  fun createToolHandler(context: ToolContext, rawArgs: Map<String, Any?>): ToolHandler =
    createHandler(context, decodeArgs(rawArgs))

  /** The serializer of [Args], found from the type argument this class gives to [Tool]. */
  @Suppress("UNCHECKED_CAST")
  fun argsSerializer(): KSerializer<Args> {
    var type: Class<*>? = javaClass
    while (type != null) {
      val toolType =
        type.genericInterfaces.filterIsInstance<ParameterizedType>().firstOrNull {
          it.rawType == Tool::class.java
        }
      if (toolType != null) return serializer(toolType.actualTypeArguments[0]) as KSerializer<Args>
      type = type.superclass
    }
    error("Tool $name does not name its argument type")
  }

  /** [rawArgs] decoded as [Args]; unknown keys are ignored. */
  fun decodeArgs(rawArgs: Map<String, Any?>): Args =
    ARGS_JSON.decodeFromString(argsSerializer(), Gson().toJson(rawArgs))
}

private val ARGS_JSON = Json {
  ignoreUnknownKeys = true
  isLenient = true
  coerceInputValues = true
}

/** Runs one tool call. */
interface ToolHandler {
  /** Performs the call; reports through [step]'s payload, response and status. */
  suspend fun run(step: MutableToolCallStep, trajectory: Trajectory)
}

/** A handler that hands the call on to the tool [redirectToolName] with [redirectedArgs]. */
interface RedirectToolHandler : ToolHandler {
  /** The tool that runs instead. */
  val redirectToolName: String

  /** The arguments for that tool. */
  val redirectedArgs: Map<String, Any?>
}

/** Describes a tool to the model. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolDescription(
  val summary: String,
  val description: String = "",
  val instructions: String = "",
  val examples: Array<String> = [],
)

/** Describes what a tool returns. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolResult(val description: String)

/** Describes one argument of a tool; read from the argument class's serial descriptor. */
@OptIn(ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
annotation class ToolArgument(val description: String)
