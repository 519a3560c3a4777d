package com.android.studio.ml

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.fold

/** A source of the model the assistant's features use. */
interface ModelProvider {
  val model: Model

  /**
   * Has [model] rewrite the first file of [request] as its instructions say; null when the request
   * has no file.
   */
  suspend fun transform(request: TransformRequest, project: Project): TransformResult? {
    val file = request.fileContexts.firstOrNull()?.file ?: return null
    val prompt =
      buildPrompt(project) {
        userMessage {
          text(request.prompt, emptyList())
          text("Reply with the whole new content of ${file.name} in one code block.", emptyList())
          text("```\n${Files.readString(Paths.get(file.path))}\n```", listOf(file))
        }
      }
    val answer =
      model.generateContent(prompt).filterIsInstance<Content.TextContent>().fold("") { text, it ->
        text + it.text
      }
    val newContent = CODE_BLOCK.find(answer)?.groupValues?.get(1) ?: answer
    return TransformResult(listOf(ModifiedFile.EditedFile(file, newContent)))
  }

  companion object {
    private val CODE_BLOCK = Regex("```[^\\n]*\\n(.*?)\\n?```", RegexOption.DOT_MATCHES_ALL)

    /**
     * The provider of the model [id]. This build has no model service of its own, so each id is
     * served by the active model provider; null while no model is available.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getProviderById(id: String): ModelProvider? =
      ActiveModelProvider.getInstance().modelProvider.value
  }
}
