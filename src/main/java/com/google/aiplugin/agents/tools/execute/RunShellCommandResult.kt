package com.google.aiplugin.agents.tools.execute

/**
 * What run_shell_command tells the model about a run, as JSON; values that are absent read
 * "(none)".
 */
data class RunShellCommandResult(
  val commandLine: String,
  val directory: String,
  val stdout: String,
  val stderr: String,
  val error: String,
  val exitCode: String,
  val errorCode: String,
  val descendantProcesses: String,
  val processGroupPgid: String,
  val sandboxed: Boolean,
  val hint: String?,
)
