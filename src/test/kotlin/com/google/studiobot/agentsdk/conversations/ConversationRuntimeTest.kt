/*
 * Drives a conversation through ConversationManager directly, without ChatTurns. setUp points the
 * system folder, server path and port at the temp dir; script writes the model's replies, and
 * awaitReady polls the state until the turn has ended. The test has the model call ask_user,
 * answers with "blue" and checks the tool result and the final reply. It then reopens the project
 * and checks that the one conversation loads with the same steps.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.impl.tools.AskUserRequest
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A chat turn through the runtime against the model stand-in's reply script. */
class ConversationRuntimeTest {
  @TempDir lateinit var dir: Path
  private lateinit var project: Project

  @BeforeEach
  fun setUp() {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("llama.server.path", Path.of("stubs/llama-server").toAbsolutePath().toString())
    // Binding port 0 picks a free port; only the number is kept for the server.
    System.setProperty("llama.server.port", ServerSocket(0).use { it.localPort }.toString())
    project = ProjectManager.getInstance().open(Files.createDirectories(dir.resolve("project")))
  }

  @AfterEach
  fun tearDown() {
    Disposer.dispose(project)
    // llama.model.path is set by script, not by setUp, and is cleared here as well.
    listOf("idea.system.path", "llama.server.path", "llama.server.port", "llama.model.path").forEach(System::clearProperty)
  }

  /**
   * Writes one reply per line and points llama.model.path at the file; the test calls it before
   * the conversation is configured.
   */
  private fun script(vararg replies: String) =
    System.setProperty("llama.model.path", Files.write(dir.resolve("replies.txt"), replies.toList()).toString())

  /**
   * Polls every 50 ms for up to 60 s and passes each snapshot to onRequest, so a pending request
   * can be seen on several polls. It returns the state once a user query exists, the status is
   * READY and the last step is a model response.
   */
  private suspend fun Conversation.awaitReady(onRequest: (ConversationState) -> Unit = {}): ConversationState =
    withTimeout(60_000) {
      while (true) {
        val s = state.value
        onRequest(s)
        if (s.metadata.hasUserQuery() && s.metadata.status == ConversationStatus.READY &&
          s.trajectory.steps.lastOrNull() is ModelResponseStep) return@withTimeout s
        delay(50)
      }
      // error returns Nothing, so the block's type comes from the labeled return and withTimeout
      // yields a ConversationState.
      @Suppress("UNREACHABLE_CODE") error("unreachable")
    }

  @Test
  fun `a tool call asks the user, the answer goes back to the model, and the conversation is saved`() = runBlocking {
    // The first reply calls ask_user with a single choice between red and blue; the second is the
    // model's answer after the tool result.
    script("""TOOL ask_user {"question": "Which color?", "answer_type": "single_choice", "options": ["red", "blue"]}""", "Blue it is.")
    val manager = ConversationManager.getInstance(project)
    val conversation = manager.createConversation(AgentConfiguration(toolIds = setOf(ToolSetId.ASK_USER)))
    // single() expects the provider to offer exactly one model, the one served from the script.
    conversation.configureWith(ModelApiProvider.getModels().single(), RunConfig(), GenerationConfig())

    conversation.submitUserQuery("Pick a color", emptyList(), emptyList())
    val end = conversation.awaitReady { s ->
      s.userRequests.values.filterIsInstance<AskUserRequest>().forEach { it.sendUserRequestResult(listOf("blue")) }
    }

    val call = end.trajectory.steps.filterIsInstance<ToolCallStep>().single()
    assertEquals("ask_user", call.toolName)
    assertEquals(ToolExecutionStatus.OK, call.response.executionStatus)
    // The tool result carries the user's choice back to the model.
    assertTrue(call.response.message.contains("blue"))
    assertEquals("Blue it is.", (end.trajectory.steps.last() as ModelResponseStep).text)
    // The project is closed before the same folder is opened again, so the conversation must come
    // from disk.
    Disposer.dispose(project)

    val reopened = ProjectManager.getInstance().open(dir.resolve("project"))
    val reopenedManager = ConversationManager.getInstance(reopened)
    // first suspends until the manager has finished loading the saved list.
    val list = reopenedManager.conversationsState.first { it is ConversationsState.Loaded } as ConversationsState.Loaded
    // Exactly one conversation is saved, the one this test created.
    assertEquals(listOf(conversation.id), list.conversations.map { it.id })
    val loaded = reopenedManager.getConversation(conversation.id)!!
    val loadedSteps = loaded.state.value.trajectory.steps
    assertEquals("ask_user", loadedSteps.filterIsInstance<ToolCallStep>().single().toolName)
    assertEquals("Blue it is.", (loadedSteps.last() as ModelResponseStep).text)
    // Reassigned so that tearDown disposes the reopened project instead of the one already
    // disposed.
    project = reopened
  }
}
