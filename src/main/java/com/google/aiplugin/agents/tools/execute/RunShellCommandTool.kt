/*
 * Declares run_shell_command. The annotations tell the model how to call it and what JSON comes
 * back. Each call's work is done by a RunShellCommandHandler built from the call context and the
 * arguments, and RunShellCommandPayload records the call.
 */
package com.google.aiplugin.agents.tools.execute

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult

/**
 * This class only states the approval rule and the watchable terminal; the handler has to carry
 * them out.
 */
@ToolDescription(
  summary = "Runs a shell command in the project and returns its output and exit code",
  description =
    "The command runs in a pseudo-terminal the user can watch. Its stdout, exit code and any " +
      "signal are returned as JSON.",
  instructions =
    "Each command must be approved by the user unless their settings allow it. Give a short " +
      "description of what the command does. Set interactive only when the command needs the " +
      "user's input. Prefer the search and file tools for reading and editing files.",
)
@ToolResult(description = "A JSON object with the command, its directory, output and exit status")
class RunShellCommandTool : Tool<RunShellCommandArgs> {
  override val name = "run_shell_command"

  /**
   * This names the payload type that payloadSerializer serializes, so the two must stay in step.
   */
  override val serializationId = "RunShellCommandPayload_RunShellCommandTool_v1"

  override val payloadSerializer
    get() = RunShellCommandPayload.serializer()

  /**
   * Arguments pass through unchecked, including the default timeout of 600000 ms, which is ten
   * minutes.
   */
  override fun createHandler(context: ToolContext, args: RunShellCommandArgs): ToolHandler =
    RunShellCommandHandler(context, args)
}
