// Stand-in: the remote Gemini API of the image tools; its image is a plain picture made here.
package com.android.studio.ml.aistudio

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A Gemini API model called with the key from [apiKeyProvider]. The Gemini API is a remote
 * service; in this build it is a stand-in whose image is a plain picture made here.
 */
class GeminiModel(val model: GeminiModels, private val apiKeyProvider: () -> String?) {
  /**
   * The model's answer to [prompt]: a grey PNG of the size the prompt asks for (512x512 when it
   * names none); without a key, an UNAUTHENTICATED error.
   */
  fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    if (apiKeyProvider() == null) {
      throw StatusRuntimeException(Status.UNAUTHENTICATED, "No Gemini API key is set.")
    }
    // The size the prompt asks for ("with size W*H pixels"), else the model's default.
    val text = prompt.messages.flatMap { it.chunks }.filterIsInstance<Prompt.Chunk.TextChunk>()
      .joinToString("\n") { it.text }
    val size = Regex("""(\d+)\s*[*x]\s*(\d+) pixels""").find(text)?.groupValues
    val width = size?.get(1)?.toInt() ?: IMAGE_SIZE
    val height = size?.get(2)?.toInt() ?: IMAGE_SIZE
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
      color = Color.LIGHT_GRAY
      fillRect(0, 0, width, height)
    }
    val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    emit(Content.BlobContent(Blob(png, MimeType.PNG)))
  }

  private companion object {
    const val IMAGE_SIZE = 512
  }
}
