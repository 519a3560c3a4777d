package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import java.io.File

/**
 * A user message with the PNG and JPEG images of the project's input_images folder, for the
 * manager to see them; null when there are none.
 */
internal fun buildPromptWithImageBlobFromContext(
  context: InvocationContext
): (PromptBuilderImpl.() -> Unit)? {
  val dir = File(context.project.basePath ?: return null, "input_images")
  val images =
    dir.listFiles().orEmpty().sortedBy { it.name }.mapNotNull { file ->
      MimeType.fromExtension(file.extension)
        ?.takeIf { it == MimeType.PNG || it == MimeType.JPEG }
        ?.let { file to it }
    }
  if (images.isEmpty()) return null
  return {
    userMessage {
      text("The input images of the app, from ${dir.path}:", emptyList())
      images.forEach { (file, mimeType) ->
        blob(file.readBytes(), mimeType, emptyList(), emptyMap())
      }
    }
  }
}
