package com.android.studio.ml.bot.features

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.ToolResponse
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A [ModelApi] seen through the V1 [Model] API. The prompt's functions are offered as tools, its
 * function calls and responses become tool calls and tool results, and a streamed tool call comes
 * out whole as a [Content.FunctionCall] once complete. Prompt images become blobs by [toBlob],
 * by default files in the temporary folder.
 */
class ModelApiModel(
  private val api: ModelApi,
  private val toBlob: suspend (Prompt.Chunk.BlobChunk) -> Blob = { tempFileBlob(it) },
) : Model {
  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    val system =
      prompt.messages.filterIsInstance<Prompt.SystemMessage>().joinToString("\n") { it.text() }
    val request =
      ModelRequest(
        system,
        prompt.functions.map {
          ToolFunction(it.name, it.description, InputSchema.Json(it.parametersSchema))
        },
        prompt.messages.mapNotNull { it.toChatMessage() },
        com.google.studiobot.datamodel.models.GenerationConfig(
          includeThoughts = config.includeThoughts
        ),
      )
    val calls = mutableMapOf<String, ToolCall>()
    api.streamGenerateContent(request).collect { response ->
      response.deltaText?.takeIf { it.isNotEmpty() }?.let { emit(Content.TextContent(it)) }
      for (delta in response.deltaToolCalls) {
        val call =
          calls[delta.id]?.let {
            it.copy(name = delta.name.ifEmpty { it.name }, args = it.args + delta.args)
          } ?: delta
        calls[delta.id] = call
        if (delta.isComplete) emit(Content.FunctionCall(call.id, call.name, call.args))
      }
    }
  }

  override fun config(): ModelConfig =
    ModelConfig(
      api.config.displayName ?: api.config.id,
      api.config.providerName,
      api.config.providerClass,
      api.config.inputTokenLimit,
      api.config.supportsTierChip,
    )

  private suspend fun Prompt.Message.toChatMessage(): ChatMessage? {
    val responses = chunks.filterIsInstance<Prompt.Chunk.FunctionResponseChunk>()
    val blobs = chunks.filterIsInstance<Prompt.Chunk.BlobChunk>().map { toBlob(it) }
    return when {
      this is Prompt.SystemMessage -> null
      this is Prompt.ModelMessage ->
        ModelChatMessage(
          text(),
          chunks.filterIsInstance<Prompt.Chunk.FunctionCallChunk>().map {
            ToolCall(it.id, it.name, it.args)
          },
          null,
          null,
        )
      responses.isNotEmpty() ->
        ToolResultChatMessage(
          text(),
          responses.map { ToolResponse(it.id, it.name, it.response) },
          blobs,
        )
      else -> UserChatMessage(text(), blobs)
    }
  }

  private fun Prompt.Message.text() =
    chunks.filterIsInstance<Prompt.Chunk.TextChunk>().joinToString("\n") { it.text }
}

/** Temporary files already written, by the SHA-256 of their data. */
private val tempFiles = ConcurrentHashMap<String, Path>()

/**
 * [chunk]'s data written to a file in the temporary folder, reusing the file for data already
 * written. The files are removed when the process exits.
 */
private fun tempFileBlob(chunk: Prompt.Chunk.BlobChunk): Blob {
  val key =
    MessageDigest.getInstance("SHA-256").digest(chunk.data).joinToString("") { "%02x".format(it) }
  val file =
    tempFiles.computeIfAbsent(key) {
      Files.createTempFile("prompt", ".blob").also {
        Files.write(it, chunk.data)
        it.toFile().deleteOnExit()
      }
    }
  return Blob(file.toString(), chunk.mimeType.toString())
}
