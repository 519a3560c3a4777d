/*
 * Runs whole chat turns through ChatTurns against scripted model replies and checks the steps each
 * turn records. The tests cover three behaviours of the loop: it stops at the LLM-call limit, a
 * sub-agent's hand-off text ends up in the parent's tool call, and planning guidance is added only
 * to a query that begins with the word "/plan".
 */
package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AgentLoopTest {
  @TempDir lateinit var dir: Path
  /**
   * Lazy, so ChatTurns is built only after JUnit has set the temp dir; reading the lateinit dir
   * any earlier would throw.
   */
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  @Test
  fun `the loop stops at the LLM-call limit and says so`() {
    val list = """TOOL list_files {"absolutePath": "${chat.root}"}"""
    val limit = RunConfig(maxLlmCalls = 2)
    // There are four scripted replies but a cap of 2, so the turn must end early with exactly two
    // tool calls and a closing user-log step that names the limit, and "Done" is never reached.
    val steps =
      chat.turn(setOf(ToolSetId.LIST_FILES), list, list, list, "Done", runConfig = limit).trajectory.steps

    assertEquals(2, steps.filterIsInstance<ToolCallStep>().size)
    assertEquals("Exceeded maximum number of agent calls (2)", (steps.last() as UserLogStep).text)
  }

  @Test
  fun `a sub-agent runs its own loop on the task and its answer goes back to the parent`() {
    val researcher = AgentConfiguration(agentToolInfo = AgentToolInfo("researcher", "Researches"))
    // Parent and sub-agent both get the first reply; each knows only one of its two calls.
    val calls =
      """TOOL researcher {"prompt": "Look around"} ;; TOOL hand_off {"result": "Found it."}"""
    val parent = AgentConfiguration(subAgents = listOf(researcher))
    // The parent calls the researcher, the researcher hands off "Found it.", and "Done." is the
    // parent's final reply once that tool call has returned.
    val steps = chat.turn(emptySet(), calls, "Done.", config = parent).trajectory.steps

    val call = steps.filterIsInstance<ToolCallStep>().single { it.toolName == "researcher" }
    assertTrue(call.response.message.contains("Found it."), call.response.message)
  }

  @Test
  fun `a plan-prefixed query gets the planning guidance, another query does not`() {
    // Past the end of its script the model stand-in quotes the last user message it was sent.
    val queries = listOf("/plan add a login screen", "/planning is not it")
    // The second query starts with the same five characters as "/plan", so this pins that a bare
    // prefix is not enough to trigger the guidance.
    val answers = chat.turn(emptySet(), queries = queries)
      .trajectory.steps.filterIsInstance<ModelResponseStep>().mapNotNull { it.text }

    assertTrue(answers[0].contains("explicitly invoked planning mode"), answers[0])
    assertFalse(answers[1].contains("explicitly invoked planning mode"), answers[1])
  }
}
