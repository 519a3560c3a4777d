/*
 * These tests cover the run_shell_command payload and its terminal. The first runs an approved
 * echo and reattaches a closed terminal to the payload's connector. The second feeds a connector
 * whose reads split a CR LF pair. The third saves a waiting call, loads it back as interrupted and
 * resumes it. Each one waits by polling against a deadline rather than with a fixed sleep.
 */
package com.android.studio.ml.bot.agents.tools.execute

import com.google.aiplugin.agents.tools.execute.RunShellCommandPayload
import com.google.aiplugin.agents.tools.execute.Status
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.datamodel.tools.ToolSetId
import com.jediterm.terminal.TtyConnector
import java.nio.file.Path
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RunShellCommandToolCallTest {
  @TempDir lateinit var dir: Path
  /**
   * The chat is created on first use. tearDown's close also counts as a use, so it runs after
   * every test.
   */
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  @Test
  fun `the card's terminal shows the output of a connector that came after it was drawn`() {
    // The callback approves the permission request so that the command runs.
    val payload =
      chat.call(ToolSetId.RUN_SHELL_COMMAND, "run_shell_command", """{"command": "echo made"}""") {
        (it as PermissionRequestPayload).sendUserRequestResult(PermissionDecision.APPROVED)
      }.payload as RunShellCommandPayload
    val terminal = payload.getOrCreateTerminalState()
    // What the card's effect does when the connector arrives: dispose the old effect, start anew.
    terminal.close()
    terminal.setTtyConnector(payload.ttyConnector.value!!)
    terminal.start()
    // This polls every 20 ms for up to 5 s until any output appears.
    val end = System.currentTimeMillis() + 5_000
    while (terminal.text.isBlank() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals("made", terminal.text.trim())
    // The card grows with the output after the process ended: its pty is gone, so none is resized.
    payload.ttyConnector.value!!.waitFor()
    // The test passes only if this resize returns without throwing.
    terminal.onResized(800, 400, TerminalSize.DP)
  }

  @Test
  fun `a line end split between two reads keeps the line`() {
    // In "made\r" then "\ndone", the CR and LF arrive in separate reads, and the expected text has
    // exactly one line break between the words.
    val reads = ArrayDeque(listOf("made\r", "\ndone"))
    // Every other TtyConnector call is delegated to a RestoredTtyConnector built with empty text.
    // Only read is overridden.
    val connector =
      object : TtyConnector by RestoredTtyConnector("") {
        override fun read(buf: CharArray, offset: Int, length: Int): Int {
          // Returns -1 once the queue is empty, which ends the input.
          val next = reads.removeFirstOrNull() ?: return -1
          next.toCharArray(buf, offset)
          return next.length
        }
      }
    val terminal = TerminalState(80, 24)
    terminal.connect(connector)
    val end = System.currentTimeMillis() + 5_000
    while (!terminal.text.endsWith("done") && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals("made\ndone", terminal.text)
  }

  @Test
  fun `resume terminal session runs the command of an interrupted call again`() {
    val ran =
      chat.call(ToolSetId.RUN_SHELL_COMMAND, "run_shell_command", """{"command": "echo again"}""") {
        (it as PermissionRequestPayload).sendUserRequestResult(PermissionDecision.APPROVED)
      }.payload as RunShellCommandPayload
    // Saved while it ran, then loaded: the call is interrupted.
    ran.setStatus(Status.Waiting)
    // A JSON round trip acts as saving and loading. Although Waiting was saved, the loaded status
    // must read Interrupted.
    val restored = Json.decodeFromString<RunShellCommandPayload>(Json.encodeToString(ran))
    assertEquals(Status.Interrupted, restored.status.value)
    // resume runs the command again. The loop waits up to 10 s while the status stays Waiting,
    // after which it must be Finished with the output "again".
    restored.resume()
    val end = System.currentTimeMillis() + 10_000
    while (restored.status.value == Status.Waiting && System.currentTimeMillis() < end) {
      Thread.sleep(20)
    }
    assertEquals(Status.Finished, restored.status.value)
    assertEquals("again", restored.output.trim())
  }
}
