package com.android.studio.ml

import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.gemini.buildLlmPrompt
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Other IDE features reach the model and the exclusion rules through the registered API. */
class GeminiInStudioTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `generate answers with the model's text and aiexcluded files are reported`() {
    ChatTurns(dir).use { chat ->
      // The chat, its title and generate offer no tools: each takes a PLAIN reply.
      chat.turn(emptySet(), *Array(3) { "PLAIN Generated text." })
      val api = GeminiPluginApi.getInstance()
      val prompt = buildLlmPrompt(chat.project) { userMessage { text("Write", emptyList()) } }

      assertEquals("Generated text.", runBlocking { api.generate(chat.project, prompt).toList() }.joinToString(""))
      chat.file("secret/.aiexclude", "")
      val files = LocalFileSystem.getInstance()
      assertTrue(api.isFileExcluded(chat.project, files.findFileByPath(chat.file("secret/key.txt", "k"))!!))
      assertFalse(api.isFileExcluded(chat.project, files.findFileByPath(chat.file("open.txt", "o"))!!))
    }
  }
}
