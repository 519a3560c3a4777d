/*
 * Covers two search tools through full ChatTurns conversations: web_search, which waits for a
 * permission decision, and search_android_docs, which the generic agent configuration offers. Each
 * test scripts the model's replies, runs the turn and takes the responses of the ToolCallSteps
 * from the trajectory, in order.
 */
package com.google.aiplugin.agents.tools.websearch

import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WebSearchToolTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  @Test
  fun `web_search returns the model's search answer once approved, nothing when rejected`() {
    val search = """TOOL web_search {"query": "latest AGP version"}"""
    // The answer callback takes decisions in order: the first web_search call is approved and the
    // second is denied.
    val decisions = ArrayDeque(listOf(PermissionDecision.APPROVED, PermissionDecision.DENIED))
    // The search query offers no tools, nor do the titles of the conversation and of the search:
    // each takes a PLAIN reply.
    val queries = listOf("Hi", "Search")
    // Array(3) spreads three identical PLAIN replies into the script. The two queries each run to
    // the end of their turn before the next is sent.
    val calls = chat.turn(setOf(ToolSetId.WEB_SEARCH), "Searched.", *Array(3) { "PLAIN Searched." }, search, search, "Done", queries = queries) {
      (it as PermissionRequestPayload).sendUserRequestResult(decisions.removeFirst())
    }.trajectory.steps.filterIsInstance<ToolCallStep>().map { it.response }

    // The approved call's result is the model's search reply, "Searched.", taken from the script.
    assertEquals("Searched.", calls[0].message)
    // The denied call reports the rejection status instead of a result.
    assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, calls[1].executionStatus)
  }

  @Test
  fun `the chat agent's search_android_docs finds the Android docs article of a query`() {
    val search = """TOOL search_android_docs {"query": "Room database"}"""
    // The empty tool set has no effect here, because config replaces the default configuration
    // built from tools.
    val found = chat.turn(emptySet(), search, "Done", config = AgentConfigurations.genericAgent())
      .trajectory.steps.filterIsInstance<ToolCallStep>().single()
    // The answer must point to the Room article's path in the docs.
    assertTrue(found.response.message.contains("training/data-storage/room"), found.response.message)
  }
}
