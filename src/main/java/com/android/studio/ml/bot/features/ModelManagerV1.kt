package com.android.studio.ml.bot.features

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Files
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapNotNull

/** Picks the model of each [Feature] that talks to a model through the V1 [Model] API. */
@Service(Service.Level.APP)
class ModelManagerV1 {
  /** The model [feature] uses now: the first available model, or null when there is none. */
  fun getModel(feature: Feature): StateFlow<Model?> =
    MutableStateFlow(ModelApiProvider.getModels().firstOrNull()?.let(::ModelApiModel))

  /** A [ModelApi] seen through the V1 [Model] API. */
  private class ModelApiModel(private val api: ModelApi) : Model {
    override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
      val system =
        prompt.messages.filterIsInstance<Prompt.SystemMessage>().joinToString("\n") { it.text() }
      val messages =
        prompt.messages.mapNotNull { message ->
          when (message) {
            is Prompt.SystemMessage -> null
            is Prompt.ModelMessage -> ModelChatMessage(message.text(), emptyList(), null, null)
            else -> UserChatMessage(message.text(), message.blobs())
          }
        }
      val request =
        ModelRequest(
          system,
          emptyList(),
          messages,
          com.google.studiobot.datamodel.models.GenerationConfig(),
        )
      return api.streamGenerateContent(request).mapNotNull {
        it.deltaText?.let(Content::TextContent)
      }
    }

    override fun config(): ModelConfig =
      ModelConfig(
        api.config.displayName ?: api.config.id,
        api.config.providerName,
        api.config.providerClass,
      )

    private fun Prompt.Message.text() =
      chunks.filterIsInstance<Prompt.Chunk.TextChunk>().joinToString("\n") { it.text }

    private fun Prompt.Message.blobs(): List<Blob> =
      chunks.filterIsInstance<Prompt.Chunk.BlobChunk>().map { chunk ->
        val file = Files.createTempFile("prompt", ".blob").also { Files.write(it, chunk.data) }
        Blob(file.toString(), chunk.mimeType.toString())
      }
  }

  companion object {
    fun getInstance(): ModelManagerV1 = service()
  }
}
