/*
 * Exercises ComposeTimelineControllerImpl end to end against a local llama server that answers
 * from a script of replies. startModel writes the replies, points the server's system properties
 * at them and waits until ChatModelManager offers a chat model. submit puts a query into the query
 * box on the EDT and submits it with that model. The tests then follow timelineState, unwrapping
 * Content and then WithMessages, until the last bot response has stopped streaming. Each test
 * cancels its scope and disposes the controller at the end.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.agents.ConversationMode
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.PlanStepChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.StepState
import com.android.tools.idea.studiobot.Model
import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerManager
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.Disposer
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The V1 chat timeline: a query typed into its query box runs the V1 agent and shows the reply. */
class ComposeTimelineControllerTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `a query shows the answer, its code block with actions and the tool card`() =
    ChatTurns(dir).use { chat ->
      val readme = chat.file("README.md", "A tiny project.")
      val chatModel =
        startModel(
          "TOOL read_file {\"absolutePath\": \"$readme\"}",
          "It is tiny. Run it with:\\n```kotlin\\nfun main() = println(\"hi\")\\n```",
        )
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val controller = ComposeTimelineControllerImpl(chat.project, scope)
      runBlocking {
        submit(controller, chatModel, "What is this?")
        // Waits up to 60 seconds for the first emission whose last message is a bot response with
        // isStreaming false. A user query as the last message keeps it waiting.
        val messages = withTimeout(60_000) {
          controller.timelineState
            .mapNotNull { (it as? TimelineState.Content)?.historyState }
            .mapNotNull { (it as? TimelineHistoryState.WithMessages)?.messages }
            .first { (it.last() as? TimelineMessage.BotResponse)?.isStreaming == false }
        }
        // Index 0 is the query and index 1 the reply; no other message is expected between them.
        assertEquals("What is this?", (messages[0] as TimelineMessage.UserQuery).text)
        val chunks = (messages[1] as TimelineMessage.BotResponse).message.chunks
        val toolCall = chunks.filterIsInstance<ComposeChunk.ToolCall<*>>().single()
        assertEquals("read_file", toolCall.tool.name)
        // The tool card's status text must carry the content read from README.md.
        assertTrue(toolCall.response!!.status!!.contains("A tiny project."))
        val text = chunks.filterIsInstance<ComposeChunk.Text>().single()
        // The script's \\n escapes arrive as real newlines. The text before the fence becomes one
        // Text chunk and the fenced code a separate Code chunk.
        assertEquals("It is tiny. Run it with:\n", text.markdown)
        val code = chunks.filterIsInstance<ComposeChunk.Code>().single()
        assertEquals("fun main() = println(\"hi\")\n", code.code.text)
        assertTrue(code.isFinished)
        // The InsertIntoNewFile action is clicked; the block is then expected in snippet.kt at the
        // project root.
        code.actions.filterIsInstance<ChunkAction.InsertIntoNewFile>().single()
          .onClick(ProjectProvider.wrap(chat.project))
      }
      val snippet = Files.readString(chat.root.resolve("snippet.kt"))
      assertEquals("fun main() = println(\"hi\")\n", snippet)
      scope.cancel()
      Disposer.dispose(controller)
    }

  @Test
  fun `a query sent while another runs waits in the queue and is sent when that one ends`() =
    ChatTurns(dir).use { chat ->
      val chatModel = startModel("First done", "Second done")
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val controller = ComposeTimelineControllerImpl(chat.project, scope)
      // The same model wrapper that submit builds, made once here because both queries use it.
      val modelProvider = object : ModelProvider { override val model = chatModel }
      runBlocking {
        // The state is captured once and reused for both submissions, so the second query goes in
        // while the first reply may still be running.
        val state = controller.timelineState.first { it is TimelineState.Content }
        for (query in listOf("First", "Second")) {
          withContext(Dispatchers.EDT) { controller.queryBoxController.setQuery(query) }
          controller.submitUserQuery(state as TimelineState.Content, modelProvider)
        }
        val messages = withTimeout(60_000) {
          controller.timelineState
            .mapNotNull { it.history()?.takeIf { h -> h.queuedMessages.isEmpty() }?.messages }
            .first { it.size == 4 && (it.last() as TimelineMessage.BotResponse).isStreaming.not() }
        }
        // The first reply ran to its end: the second query did not stop it.
        val first = (messages[1] as TimelineMessage.BotResponse).message.chunks.single()
        assertEquals("First done", (first as ComposeChunk.Text).markdown)
        assertEquals("Second", (messages[2] as TimelineMessage.UserQuery).text)
        val reply = (messages[3] as TimelineMessage.BotResponse).message.chunks.single()
        assertEquals("Second done", (reply as ComposeChunk.Text).markdown)
      }
      scope.cancel()
      Disposer.dispose(controller)
    }

  @Test
  fun `deleting an earlier turn stops the turn still running after it`() =
    ChatTurns(dir).use { chat ->
      val notes = chat.root.resolve("notes.md")
      val chatModel =
        startModel("First done", "TOOL write_file {\"absolutePath\": \"$notes\", \"text\": \"hi\"}")
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val controller = ComposeTimelineControllerImpl(chat.project, scope)
      // ask blocks until the first turn's reply has finished, so the second turn starts after it.
      ask(controller, chatModel, "First")
      runBlocking {
        submit(controller, chatModel, "Second")
        // The write waits for the user's leave, so the second turn keeps running.
        val messages = withTimeout(60_000) {
          controller.timelineState
            .mapNotNull { it.history()?.messages?.takeIf { m -> m.size == 4 } }
            .first {
              (it.last() as TimelineMessage.BotResponse).message.chunks
                .any { c -> c is ComposeChunk.ToolCall<*> }
            }
        }
        // The session pinned to the tool window is the one still running the second turn.
        val running = BotToolWindowService.getInstance(chat.project).pinnedSession.value!!
        // Deleting the first turn, by its conversation id, must make that session stop running
        // within ten seconds.
        controller.deleteConversation(messages[0].conversationId)
        withTimeout(10_000) { running.isRunning.first { !it } }
      }
      scope.cancel()
      Disposer.dispose(controller)
    }

  @Test
  fun `a reply the model fails to give sets the model error for the status banner`() =
    ChatTurns(dir).use { chat ->
      val chatModel = startModel("Unused")
      LlamaServerManager.getInstance().stopServer()
      System.setProperty("llama.server.path", "/bin/false")
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val controller = ComposeTimelineControllerImpl(chat.project, scope)
      runBlocking {
        submit(controller, chatModel, "Hi")
        // Waits for the first non-null modelError.
        assertTrue(withTimeout(60_000) { controller.modelError.first { it != null } } != null)
      }
      scope.cancel()
      Disposer.dispose(controller)
    }

  @Test
  fun `a failed call shows as failed, and compressing leaves only the summary counted`() =
    ChatTurns(dir).use { chat ->
      val missing = chat.root.resolve("MISSING.md")
      // Four replies: a read_file call on a file that does not exist, the answer, and two PLAIN
      // replies for the requests after the turn.
      val chatModel = startModel(
        "TOOL read_file {\"absolutePath\": \"$missing\"}", "Done.", "PLAIN Read", "PLAIN A read failed.",
      )
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val controller = ComposeTimelineControllerImpl(chat.project, scope)
      // The query is padded with 40 copies of a sentence, so the turn's token count is large next
      // to a short summary.
      val chunks = ask(controller, chatModel, "What is this? ${"Tell me all. ".repeat(40)}")
      val toolCall = chunks.filterIsInstance<ComposeChunk.ToolCall<*>>().single()
      // A read of a missing file leaves an error on the call's response.
      assertTrue(toolCall.response!!.error != null)
      // The token count before compressing; the wait below ends at its first change.
      val before = controller.activeSessionInfo.value.sessionInfo.totalTokenCount
      controller.compressNow()
      val after = runBlocking {
        withTimeout(60_000) {
          controller.activeSessionInfo.first { it.sessionInfo.totalTokenCount != before }
        }
      }
      // The summary the stand-in gives is far shorter than the turn it stands for.
      assertTrue(after.sessionInfo.totalTokenCount < before, "$before -> $after")
      scope.cancel()
      Disposer.dispose(controller)
    }

  @Test
  fun `in planning mode the begun steps of the task list show as plan steps`() =
    ChatTurns(dir).use { chat ->
      val tasks = chat.root.resolve("task.artifact.md")
      // The task list with JSON-escaped newlines: [x] is done, [/] begun and [ ] not begun. Only
      // the first two are expected as plan steps, as Done and Ongoing.
      val text = "- [x] Read the code\\n- [/] Write the greeting\\n- [ ] Test it\\n"
      val chatModel =
        startModel("TOOL write_file {\"absolutePath\": \"$tasks\", \"text\": \"$text\"}")
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      val controller = ComposeTimelineControllerImpl(chat.project, scope)
      // The mode is set before submitting, so the turn runs in planning mode.
      controller.setConversationMode(ConversationMode.PLANNING)
      runBlocking {
        submit(controller, chatModel, "Greet")
        // The write waits for the user's leave; the steps show while it does.
        val steps = withTimeout(60_000) {
          controller.timelineState
            .mapNotNull { (it.history()?.messages?.last() as? TimelineMessage.BotResponse) }
            .mapNotNull { it.message.chunks.filterIsInstance<PlanStepChunk>().ifEmpty { null } }
            .first()
        }
        assertEquals(
          listOf("Read the code" to StepState.Done, "Write the greeting" to StepState.Ongoing),
          steps.map { it.title to it.state.value },
        )
      }
      // The plan is cancelled before the scope, since the turn is still waiting on the write.
      controller.cancelPlan()
      scope.cancel()
      Disposer.dispose(controller)
    }

  /** Sends [query] to [controller] and gives the chunks of the reply once it has ended. */
  /** Types [query] into the query box and sends it to [chatModel]. */
  private suspend fun submit(
    controller: ComposeTimelineControllerImpl,
    chatModel: Model,
    query: String,
  ) {
    // Waits for the first Content state, which submitUserQuery takes as an argument.
    val state = controller.timelineState.first { it is TimelineState.Content }
    // submitUserQuery takes no query text, so the query box must hold it first. The box is set on
    // the EDT.
    withContext(Dispatchers.EDT) { controller.queryBoxController.setQuery(query) }
    controller.submitUserQuery(
      state as TimelineState.Content,
      object : ModelProvider { override val model = chatModel },
    )
  }

  /**
   * Submits the query, then blocks up to 60 seconds until the last message is a bot response that
   * has stopped streaming, and returns its chunks.
   */
  private fun ask(controller: ComposeTimelineControllerImpl, chatModel: Model, query: String) =
    runBlocking {
      submit(controller, chatModel, query)
      withTimeout(60_000) {
        controller.timelineState
          .mapNotNull { (it.history()?.messages?.last() as? TimelineMessage.BotResponse) }
          .first { !it.isStreaming }
          .message
          .chunks
      }
    }

  /** Starts the model stand-in on [replies] and gives the chat model it serves. */
  private fun startModel(vararg replies: String): Model = runBlocking {
    // Binding a ServerSocket to port 0 takes a free port from the OS. The socket is closed again
    // so the server can bind that port.
    System.setProperty("llama.server.port", ServerSocket(0).use { it.localPort }.toString())
    // One reply per line of replies.txt in the temp directory; each call of startModel overwrites
    // the file.
    val script = Files.write(dir.resolve("replies.txt"), replies.toList())
    // The model path is set to the reply script itself.
    System.setProperty("llama.model.path", script.toString())
    LlamaServerManager.getInstance().ensureRunning(listOf(script), 1.minutes)
    // Polls every 50 ms, for up to 20 seconds, until ChatModelManager reports a chat model.
    withTimeout(20_000) {
      while (ChatModelManager.getInstance().getCurrentChatModelOrDefault() == null) delay(50)
    }
    ChatModelManager.getInstance().getCurrentChatModelOrDefault()!!
  }

  /**
   * Null unless the state is Content with a message history.
   */
  private fun TimelineState.history() =
    (this as? TimelineState.Content)?.historyState as? TimelineHistoryState.WithMessages
}
