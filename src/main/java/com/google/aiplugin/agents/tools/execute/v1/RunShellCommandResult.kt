package com.google.aiplugin.agents.tools.execute.v1

/**
 * What run_shell_command tells the model about a run, as JSON; values that are absent read
 * "(none)".
 */
data class RunShellCommandResult(
  val command: String,
  val directory: String,
  val stdout: String,
  val stderr: String,
  val error: String,
  val exitCode: String,
  val signal: String,
  val backgroundPids: String,
  val processGroupPgid: String,
  val sandboxed: Boolean,
  val sandboxGuidance: String?,
)
