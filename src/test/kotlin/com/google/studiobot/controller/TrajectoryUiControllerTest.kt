/*
 * Checks the chat panel controller against a local llama server whose model path property points
 * at a file of scripted replies. Each test writes the replies, makes a controller for the project,
 * sends TrajectoryEvents and waits on uiState for a Timeline that meets a condition. Setup stops
 * any running server and sets the port property to a free port; teardown cancels the scope the
 * controller runs in.
 */
package com.google.studiobot.controller

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.requirements.ContextSharingSettingProviderImpl
import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerManager
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.models.ModelRunningState
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState
import com.google.studiobot.ui.ModelPickerLabel
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.intellij.openapi.util.Disposer
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The V2 chat panel's controller, as the tool window makes it, against the model stand-in. */
class TrajectoryUiControllerTest {
  @TempDir lateinit var dir: Path
  private lateinit var turns: ChatTurns
  /**
   * With SupervisorJob, one failed child does not cancel the others; tearDown cancels the whole
   * scope to stop the controller's coroutines.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  @BeforeEach
  fun setUp() {
    turns = ChatTurns(dir)
    LlamaServerManager.getInstance().stopServer()
    // Binding port 0 gets a free port from the OS, and the socket is closed again so the server
    // can bind that port.
    System.setProperty("llama.server.port", ServerSocket(0).use { it.localPort }.toString())
  }

  @AfterEach
  fun tearDown() {
    scope.cancel()
    turns.close()
  }

  /**
   * Writes one reply per line to replies.txt and sets that file as the model path; a later call
   * rewrites the file mid-test.
   */
  private fun script(vararg replies: String) =
    System.setProperty(
      "llama.model.path",
      Files.write(dir.resolve("replies.txt"), replies.toList()).toString(),
    )

  /**
   * Registered under the project so it is disposed together with the project.
   */
  private fun controller(sharing: ContextSharingSettingProvider? = null) =
    TrajectoryUiController(
        turns.project, scope, "TOOL_WINDOW", contextSharingSettingProvider = sharing,
      )
      .also { Disposer.register(turns.project, it) }

  /**
   * Waits up to 30 seconds for the first Timeline for which pick returns non-null, and returns
   * that value; other states, such as the approval screen, are skipped.
   */
  private fun <T : Any> TrajectoryUiController.await(pick: (TrajectoryUiState.Timeline) -> T?): T =
    runBlocking {
      withTimeout(30_000) {
        uiState.mapNotNull { (it as? TrajectoryUiState.Timeline)?.let(pick) }.first()
      }
    }

  private val TrajectoryUiState.Timeline.lastAnswer: String?
    get() =
      timelineState.timelineItems.filterIsInstance<TimelineItemUiState.ModelResponse>()
        .lastOrNull()?.markdownUiState?.markdown

  private val TrajectoryUiState.Timeline.isRunning: Boolean
    get() = timelineState.isConversationRunning

  private val TrajectoryUiState.Timeline.label: ModelPickerLabel.StatusLabel?
    get() = modelPickerState.buttonLabel as? ModelPickerLabel.StatusLabel

  @Test
  fun `a query shows a tool card and the answer, a long answer stops, an edited query is resent`() {
    val readme = turns.file("README.md", "# Greeter\n")
    // 6000 words make a reply long enough to still be streaming when the stop event arrives.
    val story = (0 until 6000).joinToString(" ") { "word$it" }
    script("""TOOL read_file {"absolutePath": "$readme"}""", "It greets people.", story)
    val controller = controller()
    controller.await { it.timelineState.selectedConversationId }

    controller.handleEvent(TrajectoryEvent.SubmitQuery("What is this project?"))
    val first = controller.await { s -> s.takeIf { it.lastAnswer == "It greets people." } }
    val card = first.timelineState.timelineItems.filterIsInstance<TimelineItemUiState.ToolCall>()
    assertEquals(listOf("read_file"), card.map { it.toolCall })

    controller.handleEvent(TrajectoryEvent.SubmitQuery("Tell me a story"))
    // Waits until the answer has started streaming while the conversation still runs, so the stop
    // has something to cut short.
    controller.await { s -> s.lastAnswer?.takeIf { s.isRunning && it.startsWith("word") } }
    controller.handleEvent(TrajectoryEvent.StopGeneration)
    val stopped =
      controller.await { s -> s.lastAnswer?.takeIf { !s.isRunning && it.startsWith("word") } }
    assertTrue(stopped.length < story.length, "the answer stopped streaming")

    script("""TOOL read_file {"absolutePath": "$readme"}""", "It greets people.")
    controller.handleEvent(TrajectoryEvent.EditQuery("Tell me a short story"))
    val edited =
      controller.await { s -> s.takeIf { "Tell me a short story" in s.lastAnswer.orEmpty() } }
    val queries =
      edited.timelineState.timelineItems.filterIsInstance<TimelineItemUiState.UserQuery>()
    // The edit replaces the second query instead of adding a third.
    assertEquals(listOf("What is this project?", "Tell me a short story"), queries.map { it.text })
  }

  @Test
  fun `the model picker follows the local server's state and saves the model picked`() {
    script("Hello.")
    val controller = controller()
    // Before any query the local server is stopped, and the picker's label shows that state.
    controller.await { s -> s.label?.takeIf { it.state == ModelRunningState.Stopped } }
    controller.await { it.timelineState.selectedConversationId }

    controller.handleEvent(TrajectoryEvent.SubmitQuery("Hi"))
    val running =
      controller.await { s -> s.label?.takeIf { it.state == ModelRunningState.Running } }
    // The label text is the model file's name, here the replies file.
    assertEquals("replies.txt", running.text)

    val model =
      controller.await { s ->
        s.modelPickerState.items
          .filterIsInstance<ModelPickerItemUiState.SelectableModel>()
          .singleOrNull()
      }
    controller.handleEvent(TrajectoryEvent.ModelPicker(ModelPickerEvent.SelectModel(model.id)))
    assertEquals(model.id, StudioBotSettings.getInstance().agentModelId.value)
  }

  @Test
  fun `the context approval screen comes first and gives way to the chat once allowed`() {
    val settings = StudioBotAppSettings()
    // A fresh settings object is supplied through the provider, and the first state to appear is
    // the approval screen.
    val controller = controller(ContextSharingSettingProviderImpl(settingsProvider = { settings }))
    runBlocking {
      withTimeout(30_000) { controller.uiState.first { it == TrajectoryUiState.ContextApproval } }
    }

    controller.handleEvent(TrajectoryEvent.ContextSharingApproved)
    controller.await { it.timelineState.selectedConversationId }
    // A new StudioBotAppSettings reads AlwaysShare, so the approval is stored beyond the instance
    // handed to the controller.
    assertEquals(ContextSharingMode.AlwaysShare, StudioBotAppSettings().contextSharingMode.value)
  }
}
