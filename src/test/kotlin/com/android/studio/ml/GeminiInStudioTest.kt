/*
 * These tests drive GeminiPluginApi against a chat whose model replies are queued through
 * ChatTurns in a temporary directory. The first test checks that generate streams the queued reply
 * and that an .aiexclude file excludes files under its folder but not elsewhere. The second checks
 * that sendChatQuery opens a new conversation showing the display text while the model receives
 * the prompt. The new conversation is found by comparing conversation ids before and after the
 * query, and awaitValue polls until it is ready with a model reply as its last step.
 */
package com.android.studio.ml

import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.gemini.buildLlmPrompt
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.awaitValue
import com.google.studiobot.agentsdk.conversations.script
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.ContextSharingSettingProvider
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Path
import javax.swing.SwingUtilities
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

      // toList gathers every streamed chunk. Joined, the chunks must equal the queued reply
      // without its PLAIN prefix.
      assertEquals("Generated text.", runBlocking { api.generate(chat.project, prompt).toList() }.joinToString(""))
      // An empty .aiexclude in secret/ is enough to exclude key.txt beneath it, while open.txt at
      // the root stays included.
      chat.file("secret/.aiexclude", "")
      val files = LocalFileSystem.getInstance()
      assertTrue(api.isFileExcluded(chat.project, files.findFileByPath(chat.file("secret/key.txt", "k"))!!))
      assertFalse(api.isFileExcluded(chat.project, files.findFileByPath(chat.file("open.txt", "o"))!!))
    }
  }

  @Test
  fun `a chat query shows its display text and sends its prompt to the model`() {
    ChatTurns(dir).use { chat ->
      val manager = ConversationManager.getInstance(chat.project)
      // A first turn brings the chat up. Its conversation id goes into before, so the conversation
      // started by the query can be told apart.
      chat.turn(emptySet(), "Ready.")
      val before = chat.conversationIds()
      // Context sharing is switched on and the tool window is created on the Swing thread before
      // the query is sent.
      ContextSharingSettingProvider.firstOrNull()!!.setShared()
      SwingUtilities.invokeAndWait { ToolWindowManager.getInstance(chat.project).getToolWindow("StudioBot")!! }
      chat.script()
      val prompt = buildLlmPrompt(chat.project) { userMessage { text("Explain the failed build", emptyList()) } }
      // The display text and the prompt text differ, so the checks below can tell which one
      // reaches which place.
      GeminiPluginApi.getInstance()
        .sendChatQuery(chat.project, prompt, "Build failed", GeminiPluginApi.RequestSource.BUILD)

      val steps = awaitValue {
        // Returning null keeps awaitValue polling. A conversation counts only once its status is
        // READY and its last step is a model reply.
        val id = chat.conversationIds().firstOrNull { it !in before } ?: return@awaitValue null
        val state = runBlocking { manager.getConversation(id) }!!.state.value
        state.trajectory.steps.takeIf {
          state.metadata.status == ConversationStatus.READY && it.lastOrNull() is ModelResponseStep
        }
      }
      assertEquals("Build failed", steps.filterIsInstance<UserQueryStep>().single().text)
      val reply = (steps.last() as ModelResponseStep).text.orEmpty()
      // The model's reply must contain both the prompt text and the display text, and the reply is
      // shown if the check fails.
      assertTrue(reply.contains("Explain the failed build") && reply.contains("Build failed"), reply)
    }
  }
}
