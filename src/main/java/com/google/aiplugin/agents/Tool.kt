package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls

/**
 * A tool the agent can call. [Args] is the serializable argument class the model's call is decoded
 * into; its @ToolArgument annotations and the class's @ToolDescription describe the tool to the
 * model.
 */
interface Tool<Args : Any> {
  /** The name the model calls the tool by. */
  val name: String

  /** The icon shown on the tool call, or null for the generic one. */
  val icon: ToolIcon?
    get() = null

  /** The text shown while a call with [args] runs. */
  @Nls fun getRunningDisplayText(args: Args): String

  /** The text shown once a call with [args] has completed. */
  @Nls fun getCompletedDisplayText(args: Args): String

  /** Creates the handler that runs one call of this tool. */
  fun createHandler(context: ToolContext, args: Args): ToolHandler

  /**
   * Recreates the handler of an earlier call from its recorded [response], so a loaded conversation
   * shows the call again. Returns null when the tool does not restore its calls.
   */
  suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? = null
}
