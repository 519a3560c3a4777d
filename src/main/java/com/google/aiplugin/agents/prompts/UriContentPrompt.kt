package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.project.Project
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/** Builds user prompts that carry the images named by URIs. */
class UriContentPrompt {
  /**
   * A user message with [text] and the images at [uris] (file paths or file: URIs); URIs that
   * name no readable image are left out.
   */
  fun buildPromptWithUri(project: Project, text: String, uris: List<String>): Prompt =
    buildPrompt(project) {
      userMessage {
        text(text, emptyList())
        for (uri in uris) {
          val file = try {
            if (uri.startsWith("file:")) File(URI(uri)) else File(uri)
          } catch (e: URISyntaxException) {
            continue
          } catch (e: IllegalArgumentException) {
            continue
          }
          val mimeType = MimeType.fromExtension(file.extension) ?: continue
          if (!file.isFile) continue
          val bytes = try { file.readBytes() } catch (e: IOException) { continue }
          blob(bytes, mimeType, emptyList(), emptyMap())
        }
      }
    }
}
