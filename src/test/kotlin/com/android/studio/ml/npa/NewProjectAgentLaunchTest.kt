/*
 * Launches the new-project and import agents through the single registered GeminiPluginApi and
 * checks their conversations. A ChatTurns is made before each test and closed after it. launched
 * writes the model's replies to replies.txt and records the existing conversation ids. It then
 * runs the launch and polls every 50 ms, for up to 30 seconds, for a new conversation that is
 * READY and whose last step is a model response. The new-project check covers the user query, the
 * roadmap statuses and the offered sub-agent tools. The import check covers its fixed user query,
 * the user's text in the system step, and its tools.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.GeminiInStudio
import com.android.studio.ml.designer.compose.preview.agents.roadmap.RoadmapService
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.RoadmapSession
import com.android.tools.idea.gemini.GeminiPluginApi
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.ContextSharingSettingProvider
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The new-project and import agents, launched through the registered assistant API. */
class NewProjectAgentLaunchTest {
  @TempDir lateinit var dir: Path
  /**
   * Set in setUp and closed in tearDown, so each test has its own chat over its own temporary
   * directory.
   */
  private lateinit var turns: ChatTurns

  @BeforeEach
  fun setUp() {
    turns = ChatTurns(dir)
  }

  @AfterEach
  fun tearDown() {
    turns.close()
  }

  /** Launches with [launch], the model answering [replies]; the new conversation, once ended. */
  private fun launched(vararg replies: String, launch: () -> Unit): Conversation {
    // The model server of the last turn reads its script again for every request.
    Files.write(dir.resolve("replies.txt"), replies.toList())
    // Ids taken before launching; any id not in this set belongs to the launched agent.
    val before = turns.conversationIds().toSet()
    launch()
    val end = System.currentTimeMillis() + 30_000
    while (true) {
      // Throws IllegalStateException after 30 seconds, so a hung agent fails the test.
      check(System.currentTimeMillis() < end) { "Timed out waiting for the agent" }
      val manager = ConversationManager.getInstance(turns.project)
      val conversation =
        turns.conversationIds().firstOrNull { it !in before }
          ?.let { runBlocking { manager.getConversation(it) } }
      val state = conversation?.state?.value
      val ended = state?.trajectory?.steps?.lastOrNull() is ModelResponseStep
      // Both conditions must hold: the last step is a model response and the status is READY. Only
      // then is the conversation returned.
      if (ended && state?.metadata?.status == ConversationStatus.READY) return conversation
      Thread.sleep(50)
    }
  }

  @Test
  fun `the API starts the new-project agent, its plan shown as roadmap, and the import agent`() {
    // One plain turn starts the model server. launched later rewrites that server's script file.
    turns.turn(emptySet(), "Ready.")
    // Fails with a NullPointerException if no provider is registered. The provider's setShared is
    // called before any agent is launched.
    ContextSharingSettingProvider.firstOrNull()!!.setShared()
    // Fetches the StudioBot tool window on the EDT; the !! fails if it is not registered.
    SwingUtilities.invokeAndWait {
      ToolWindowManager.getInstance(turns.project).getToolWindow("StudioBot")!!
    }
    // single() requires exactly one registered API. The cast requires it to be GeminiInStudio.
    val api = GeminiPluginApi.EP_NAME.extensionList.single() as GeminiInStudio

    // The replies save two plan steps, pick the next task and finish with "Planned."
    val newProject =
      launched(
        """TOOL save_plan_steps {"steps": ["{\"id\":\"1\",\"description\":\"Home\"}", """ +
          """"{\"id\":\"2\",\"description\":\"Settings\"}"]}""",
        "TOOL pick_next_task {}",
        "Planned.",
      ) {
        // Only the prompt is given; the list argument is empty.
        api.launchNewProjectAgent(turns.project, "A notes app", emptyList())
      }
    val steps = newProject.state.value.trajectory.steps
    // The prompt becomes the conversation's only user query.
    assertEquals("A notes app", steps.filterIsInstance<UserQueryStep>().single().text)
    val roadmap =
      runBlocking { RoadmapService.getInstance(turns.project).getRoadmap(newProject.id) }
        as RoadmapSession.Active
    // After pick_next_task, step 1 is RUNNING and step 2 is still PENDING, in that order.
    assertEquals(
      listOf(Roadmap.RoadmapStep.StepStatus.RUNNING, Roadmap.RoadmapStep.StepStatus.PENDING),
      roadmap.roadmap.steps.values.map { it.status },
    )
    // The last function step's tools include the three sub-agents.
    val tools = steps.filterIsInstance<FunctionStepImpl>().last().functions.map { it.name }
    assertTrue(tools.containsAll(listOf("planner_agent", "coder_agent", "critic_agent")), "$tools")

    val import =
      launched("Migrating.") {
        // The IOS project type is passed with null and an empty list.
        api.launchImportProjectAgent(
          turns.project,
          "Keep the brand colors.",
          emptyList(),
          null,
          GeminiPluginApi.ImportProjectType.IOS,
        )
      }
    val importSteps = import.state.value.trajectory.steps
    // The import agent's single user query is this fixed text, not the user's words.
    assertEquals(
      "Proceed with project migration.",
      importSteps.filterIsInstance<UserQueryStep>().single().text,
    )
    val system = importSteps.filterIsInstance<SystemStep>().first().text
    // The user's instructions are carried in the first system step.
    assertTrue(system.contains("Keep the brand colors."))
    val importTools =
      importSteps.filterIsInstance<FunctionStepImpl>().last().functions.map { it.name }
    assertTrue(
      importTools.containsAll(listOf("write_artifact_file", "import_planner_agent", "coder_agent")),
      "$importTools",
    )
  }
}
