package com.google.aiplugin.agents.tools.execute.v1

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of run_shell_command. */
@Serializable
data class RunShellCommandArgsV1(
  @ToolArgument(description = "The command line to run") val command: String,
  @ToolArgument(
    description = "The directory to run it in, absolute or relative to the project root; the " +
      "project root when empty"
  )
  val directory: String = "",
  @ToolArgument(description = "The shell to run it with, such as bash, zsh or powershell; the " +
    "user's default shell when empty")
  val shell: String = "",
  @ToolArgument(description = "A short description of what the command does, shown to the user")
  val description: String = "",
  @ToolArgument(description = "Whether the command needs the user's input while it runs")
  val interactive: Boolean = false,
  @ToolArgument(description = "How long the command may run, in milliseconds; 0 for no limit")
  val timeoutMillis: Long = 600_000L,
)
