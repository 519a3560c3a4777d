package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.ToolStateWithApproval
import com.intellij.openapi.project.Project
import com.jediterm.terminal.TtyConnector
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

/** The state of a run_shell_command call that the terminal card shows. */
interface RunShellStateProvider {
  /** The project the command runs in. */
  val project: Project

  /** Whether the call comes from a loaded conversation rather than a run of this session. */
  val isRestored: Boolean

  /** Its approval status. */
  val state: StateFlow<ToolStateWithApproval>

  val status: StateFlow<Status>
  val exitCode: StateFlow<String?>
  val exitCodeInfo: StateFlow<ExitCodeInfo?>
  val command: String
  val directory: String
  val shell: String
  val description: String
  val interactive: Boolean
  val ranInSandbox: Boolean

  /** What the terminal card keeps between recompositions. */
  val uiState: MutableMap<String, Any>

  /** The directory the command runs in: [directory], or the project's when none was given. */
  val effectiveDirectory: String
    get() =
      if (directory == "" || directory == "(root)") project.basePath ?: directory else directory

  /** The command followed by the output it printed, as the card copies it. */
  val commandTextWithOutput: String
    get() {
      val output = (this as? Restored)?.output?.trim().orEmpty()
      return if (output.isEmpty()) command else "$command\n\n$output"
    }

  /** Resumes an interrupted terminal session; a call without a session to resume does nothing. */
  fun resume() {}

  /** A call running in this session. */
  interface Active : RunShellStateProvider {
    /** The terminal connection, while the process runs. */
    val ttyConnector: StateFlow<TtyConnector?>
    val approvalRationale: String?
    val startTime: Instant

    /** Stops the command. */
    fun cancel()

    /** Types [command] into the running session; [isUserRequested] when the user entered it. */
    fun runCommand(command: String, isUserRequested: Boolean) {
      ttyConnector.value?.write(command + "\n")
    }
  }

  /** A call of a loaded conversation. */
  interface Restored : RunShellStateProvider {
    /** The output the command printed. */
    val output: String
  }
}
