/*
 * Calls run_shell_command through ChatTurns, answers its permission request with a chosen
 * decision, and checks the response status, message and payload. The cases are output and exit
 * code, a grep with no match, a refused command and a timeout.
 */
package com.google.aiplugin.agents.tools.execute

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RunShellCommandToolTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  /**
   * The trailing lambda receives the tool's user request, which must be a
   * PermissionRequestPayload, and replies with decision; the default timeout of 600_000 ms is ten
   * minutes.
   */
  private fun run(command: String, decision: PermissionDecision, timeoutMillis: Long = 600_000) =
    chat.call(ToolSetId.RUN_SHELL_COMMAND, "run_shell_command",
      """{"command": "$command", "timeoutMillis": $timeoutMillis}""") {
      (it as PermissionRequestPayload).sendUserRequestResult(decision)
    }.response

  @Test
  fun `an approved command runs in the project and reports its output and exit code`() {
    val result = run("touch made.txt && echo made", PermissionDecision.APPROVED)
    assertEquals(ToolExecutionStatus.OK, result.executionStatus, result.message)
    assertTrue(Files.exists(chat.root.resolve("made.txt")))
    // The message is JSON text, with stdout trimmed of echo's newline and the exit code as a
    // quoted string.
    assertTrue(result.message.contains("\"stdout\": \"made\""), result.message)
    assertTrue(result.message.contains("\"exitCode\": \"0\""), result.message)
  }

  @Test
  fun `a search at the end of a pipe that finds nothing is no error`() {
    // No timeoutMillis is given here, so the tool's own default applies.
    val payload =
      chat.call(ToolSetId.RUN_SHELL_COMMAND, "run_shell_command", """{"command": "echo a | grep b"}""") {
        (it as PermissionRequestPayload).sendUserRequestResult(PermissionDecision.APPROVED)
      }.payload as RunShellCommandPayload
    // grep exits with 1 when it selects no line; at the end of a pipe, the tool reports that as no
    // error.
    assertEquals(ExitCodeInfo(isError = false, message = "No matches found"), payload.exitCodeInfo.value)
  }

  @Test
  fun `a rejected command does not run`() {
    val result = run("touch made.txt", PermissionDecision.DENIED)
    assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, result.executionStatus)
    // The denied command leaves no file.
    assertFalse(Files.exists(chat.root.resolve("made.txt")))
  }

  @Test
  fun `a command past its timeout is stopped`() {
    val result = run("sleep 5", PermissionDecision.APPROVED, timeoutMillis = 500)
    assertEquals(ToolExecutionStatus.ERROR_OCCURRED, result.executionStatus)
    // The 500 ms timeout shows as 0.5 seconds, with no Error: prefix in this message.
    assertEquals("Command timed out after 0.5 seconds.", result.message)
  }
}
