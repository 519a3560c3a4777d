/*
 * Turns a ModelRequest into one streamed chat-completion call on the local llama-server, and the
 * server-sent events it returns into ModelResponse values. Each stream first asks
 * LlamaServerManager to have the server running with the given model files. It then posts a JSON
 * body built by toRequestBody and its helpers, which map user, model and tool-result messages and
 * the tool declarations to the OpenAI wire form. Text, reasoning and usage are emitted as each
 * event arrives. Tool-call fragments are collected by index and emitted once, after the stream
 * ends. Failures surface as StatusRuntimeException.
 */
package com.google.aiplugin.backends.runtime.llamacpp

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.google.studiobot.agentsdk.models.AgentType
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.LocalModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ModelRunningState
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.util.Base64
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * A model served by the local llama-server. Each request makes sure the server runs with
 * [modelPaths], then streams an OpenAI-style chat completion (with tool calls) from it.
 */
internal class LlamaModelApi(
  override val config: ModelConfig,
  private val modelPaths: List<Path>,
  private val inactivityTimeout: Duration,
) : LocalModelApi {
  /**
   * Looked up on every access rather than cached, so each use sees the manager's current instance.
   */
  private val manager: LlamaServerManager
    get() = LlamaServerManager.getInstance()

  // The assistant's own agent runs conversations on the server's model.
  override val agentType: AgentType
    get() = AgentType.GEMINI

  override val models: List<ModelSet.Source>
    get() = listOf(ModelSet.AiServer(AgentType.GEMINI, config.inputTokenLimit))

  /**
   * Maps the manager's status one to one; a Failed status carries its error over.
   */
  override val state: ModelRunningState
    get() =
      when (val status = manager.status) {
        is LlamaServerManager.ServerStatus.Running -> ModelRunningState.Running
        LlamaServerManager.ServerStatus.Starting -> ModelRunningState.Starting
        LlamaServerManager.ServerStatus.Stopped -> ModelRunningState.Stopped
        is LlamaServerManager.ServerStatus.Failed -> ModelRunningState.Failed(status.error)
      }

  override fun streamGenerateContent(request: ModelRequest): Flow<ModelResponse> =
    flow {
      // A false result ends the flow before any request is sent. The message includes the Failed
      // error, or the text null when the status is anything else.
      if (!manager.ensureRunning(modelPaths, inactivityTimeout)) {
        val error = (manager.status as? LlamaServerManager.ServerStatus.Failed)?.error
        throw StatusRuntimeException(Status.UNAVAILABLE, "llama-server is not running: $error")
      }
      val httpRequest =
        HttpRequest.newBuilder(
            URI("${LlamaServerConfig.getEffectiveEndpoint()}/v1/chat/completions")
          )
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(toRequestBody(request).toString()))
          .build()
      val response =
        try {
          // ofLines exposes the body as a lazy stream of lines, so events are read as the server
          // sends them rather than after the response completes.
          httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofLines())
        } catch (e: java.io.IOException) {
          // Connection errors, such as nothing listening on the port, map to UNAVAILABLE, the same
          // code used when the server does not start.
          throw StatusRuntimeException(Status.UNAVAILABLE, e.message, e)
        }
      if (response.statusCode() != 200) {
        val body = response.body().use { it.toList().joinToString("\n") }
        // A client error such as 400 becomes INVALID_ARGUMENT; any other non-200 code, e.g. 500,
        // becomes INTERNAL.
        val status = if (response.statusCode() in 400..499) Status.INVALID_ARGUMENT else Status.INTERNAL
        throw StatusRuntimeException(status, "HTTP ${response.statusCode()}: $body")
      }
      // Tool calls arrive in pieces by index; each is sent on once the stream ends.
      val toolCalls = sortedMapOf<Int, Triple<String, String, StringBuilder>>()
      // use closes the line stream even when parsing throws or the loop breaks early.
      response.body().use { lines ->
        for (line in lines.iterator()) {
          val data = line.removePrefix("data:").trim()
          // Only non-empty "data:" lines count; event names, comments and blank keep-alive lines
          // are skipped.
          if (!line.startsWith("data:") || data.isEmpty()) continue
          // [DONE] ends reading; lines after it are left unread.
          if (data == "[DONE]") break
          // A data line that is not a JSON object throws here and ends the flow with that
          // exception.
          val chunk = Json.parseToJsonElement(data).jsonObject
          // Only the first choice is read; a chunk with no choices, such as a usage-only chunk,
          // yields a null delta.
          val delta = chunk["choices"]?.jsonArray?.firstOrNull()?.jsonObject?.get("delta")
            as? JsonObject
          (delta?.get("tool_calls") as? JsonArray)?.forEach { element ->
            val call = element.jsonObject
            val function = call["function"] as? JsonObject
            // A fragment without an index takes the map's size as its slot, e.g. 2 when two calls
            // are already held.
            val index = call["index"]?.jsonPrimitive?.content?.toInt() ?: toolCalls.size
            val (id, name, args) =
              toolCalls.getOrPut(index) {
                // The id comes from the first fragment only, and later ids are ignored. A missing
                // id becomes call_ plus the index, e.g. call_0.
                Triple(call.string("id") ?: "call_$index", "", StringBuilder())
              }
            // Name pieces are concatenated, e.g. "read_" then "file" gives "read_file". A Triple
            // cannot change, so the whole entry is replaced.
            toolCalls[index] = Triple(id, name + (function?.string("name") ?: ""), args)
            // The builder is the same object held in the stored Triple, so appending here updates
            // the entry in place.
            args.append(function?.string("arguments") ?: "")
          }
          // Usage is requested through include_usage in the body; a missing count becomes 0.
          val usage = (chunk["usage"] as? JsonObject)?.let { usage ->
            ModelUsageStats(
              inputTokens = usage["prompt_tokens"]?.jsonPrimitive?.longOrNull ?: 0L,
              outputTokens = usage["completion_tokens"]?.jsonPrimitive?.longOrNull ?: 0L,
            )
          }
          val text = delta?.string("content")
          val thinking = delta?.string("reasoning_content")
          // A chunk that carries only tool-call fragments, or nothing new, emits nothing here.
          if (text != null || thinking != null || usage != null) {
            emit(
              ModelResponse(
                deltaText = text,
                deltaThinking = thinking,
                usage = usage,
                modelName = chunk.string("model"),
              )
            )
          }
        }
      }
      // The map is sorted, so calls come out in ascending index order; blank arguments become {}.
      if (toolCalls.isNotEmpty()) {
        emit(
          ModelResponse(
            deltaToolCalls =
              toolCalls.values.map { (id, name, args) ->
                ToolCall(id, name, args.toString().ifBlank { "{}" })
              }
          )
        )
      }
    }
      .flowOn(Dispatchers.IO)

  /**
   * temperature and max_tokens are sent only when set; otherwise the server's own defaults apply.
   */
  private fun toRequestBody(request: ModelRequest): JsonObject = buildJsonObject {
    put("model", config.id)
    put("stream", true)
    put("stream_options", buildJsonObject { put("include_usage", true) })
    request.generationConfig.temperature?.let { put("temperature", it) }
    request.generationConfig.maxOutputTokens?.let { put("max_tokens", it) }
    put(
      "messages",
      buildJsonArray {
        // The system message is placed first in every request, even when the prompt is empty.
        add(message("system", JsonPrimitive(request.systemPrompt)))
        request.messages.forEach { it.toOpenAiMessages().forEach(::add) }
      },
    )
    if (request.tools.isNotEmpty()) {
      put("tools", JsonArray(request.tools.map { it.toOpenAiTool() }))
    }
  }

  /**
   * One ChatMessage can yield several wire messages. A tool result gives one "tool" message per
   * response, then a "user" message only when it also has text or images.
   */
  private fun ChatMessage.toOpenAiMessages(): List<JsonObject> =
    when (this) {
      is UserChatMessage -> listOf(message("user", content(text, images)))
      is ModelChatMessage ->
        listOf(
          buildJsonObject {
            put("role", "assistant")
            // The text is sent even when blank, next to any tool calls.
            put("content", text)
            if (toolCalls.isNotEmpty()) {
              put("tool_calls", JsonArray(toolCalls.map { it.toOpenAiToolCall() }))
            }
          }
        )
      is ToolResultChatMessage ->
        toolResponses.map { response ->
          buildJsonObject {
            put("role", "tool")
            put("tool_call_id", response.toolCallId)
            put("name", response.name)
            put("content", response.response)
          }
        } + listOfNotNull(
          message("user", content(text, images)).takeIf { text.isNotBlank() || images.isNotEmpty() }
        )
    }

  private fun message(role: String, content: JsonElement) = buildJsonObject {
    put("role", role)
    put("content", content)
  }

  /** Plain text, or text and images as content parts. */
  private fun content(text: String, images: List<Blob>): JsonElement =
    if (images.isEmpty()) {
      JsonPrimitive(text)
    } else {
      // With images the content becomes an array of parts: the text part first, then one image_url
      // part per image.
      buildJsonArray {
        add(buildJsonObject {
          put("type", "text")
          put("text", text)
        })
        images.forEach { image ->
          val data = Base64.getEncoder().encodeToString(image.readBytes())
          add(buildJsonObject {
            put("type", "image_url")
            // Each image is inlined as a base64 data URL, so the body grows by about a third over
            // the raw bytes.
            put("image_url", buildJsonObject { put("url", "data:${image.mimeType};base64,$data") })
          })
        }
      }
    }

  private fun ToolCall.toOpenAiToolCall() = buildJsonObject {
    put("id", id)
    put("type", "function")
    put("function", buildJsonObject {
      put("name", name)
      // Arguments stay the JSON text the model produced, sent as a string rather than parsed into
      // an object.
      put("arguments", args)
    })
  }

  private fun ToolFunction.toOpenAiTool() = buildJsonObject {
    put("type", "function")
    put("function", buildJsonObject {
      put("name", name)
      put("description", description)
      put("parameters", inputSchema.toJsonSchema())
    })
  }

  /**
   * A Json schema is parsed and passed through; an invalid one throws. Parameters become an object
   * schema whose required array lists only parameters marked required, e.g. ["path"].
   */
  private fun InputSchema.toJsonSchema(): JsonElement =
    when (this) {
      is InputSchema.Json -> Json.parseToJsonElement(jsonInputSchema)
      is InputSchema.Parameters -> buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {
          parameters.forEach { parameter ->
            put(parameter.name, buildJsonObject {
              put("type", parameter.type)
              put("description", parameter.description)
            })
          }
        })
        put("required", JsonArray(parameters.filter { it.required }.map { JsonPrimitive(it.name) }))
      }
    }

  /**
   * Returns null for a missing key, a JSON null, a number, a boolean or a nested value, so only
   * real strings count.
   */
  private fun JsonObject.string(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

  private companion object {
    /**
     * One client is shared by every instance. Pinning the version to HTTP/1.1 means no HTTP/2
     * upgrade is attempted on the plain-http endpoint.
     */
    val httpClient: HttpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
  }
}
