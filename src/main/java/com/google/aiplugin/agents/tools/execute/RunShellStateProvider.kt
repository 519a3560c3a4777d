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
  val uiState: Map<String, Any>

  /** The directory the command runs in: [directory], or the project's when none was given. */
  val effectiveDirectory: String
    get() =
      if (directory == "" || directory == "(root)") project.basePath ?: directory else directory

  /** A call running in this session. */
  interface Active : RunShellStateProvider {
    /** The terminal connection, while the process runs. */
    val ttyConnector: StateFlow<TtyConnector?>
    val approvalRationale: String?
    val startTime: Instant

    /** Stops the command. */
    fun cancel()
  }

  /** A call of a loaded conversation. */
  interface Restored : RunShellStateProvider {
    /** The output the command printed. */
    val output: String
  }
}
