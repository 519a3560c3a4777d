package com.google.aiplugin.agents.tools.execute.v1

import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.execute.ExitCodeInfo
import com.intellij.openapi.project.Project
import com.jediterm.terminal.TtyConnector
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

/**
 * Provider for the run_shell_command tool V1 that exposes data that can be bound into the UI for displaying the state of that tool.
 */
sealed interface RunShellStateProviderV1 : ToolHandlerWithApproval {
  val project: Project

  val status: StateFlow<Status>

  val exitCode: StateFlow<String?>
  val exitCodeInfo: StateFlow<ExitCodeInfo?>
  val command: String
  val directory: String
  val shell: String
  val description: String
  val interactive: Boolean
  val ranInSandbox: Boolean
  val uiState: MutableMap<String, Any>

  val effectiveDirectory: String
    get() = if (directory == "" || directory == "(root)") project.basePath ?: directory else directory

  interface Active : RunShellStateProviderV1 {
    val ttyConnector: StateFlow<TtyConnector?>
    val approvalRationale: String?
    val startTime: Instant

    fun cancel()
  }

  interface Restored : RunShellStateProviderV1 {
    val output: String
  }
}
