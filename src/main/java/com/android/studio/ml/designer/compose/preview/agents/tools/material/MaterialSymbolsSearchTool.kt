/*
 * Runs a sub-agent that looks for a Material icon matching a query and returns a file path. Each
 * call gets a Handler that picks the search tool name, builds the matching tool set, and fills the
 * placeholders of the "material_symbol_search" prompt. It then passes that configuration and the
 * query to runAgent. Stored payloads use the immutable sub-agent form, while a live run reports
 * progress through a LiveSubAgentPayload built from the sub-agent's trajectory.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.impl.tools.AbstractSubAgentToolHandler
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlinx.serialization.KSerializer

/**
 * A sub-agent tool that searches for Material Icons.
 *
 * It uses the MCP icon search tool when the UX AI Toolkit is enabled,
 * and falls back to the find-material-symbols tool otherwise.
 */
@ToolDescription(
    summary = "Searches for a Material Icon matching the description.",
    description =
        "Searches for a Material Icon matching the description, returning its " +
            "definition in Kotlin (ImageVector) or XML (VectorDrawable) " +
            "format.",
)
@ToolResult(
    description =
        "The full absolute file path to the existing icon (if found in project), " +
            "OR the generated absolute file path of the downloaded icon, " +
            "OR a message stating it was not found.",
)
class MaterialSymbolsSearchTool : Tool<MaterialIconSearchArgs> {

  override val name: String = TOOL_NAME

  override val serializationId: String
    get() = "SubAgentPayload_MaterialSymbolsSearchTool_v1"

  /**
   * Payloads decode as the immutable sub-agent payload wrapping the argument serializer, whereas
   * run publishes the live form.
   */
  override val payloadSerializer: KSerializer<out ToolCallPayload<MaterialIconSearchArgs>>
    get() = ImmutableSubAgentPayload.serializer(MaterialIconSearchArgs.serializer())

  /**
   * Each call gets its own Handler holding only that call's context and arguments.
   */
  override fun createHandler(context: ToolContext, args: MaterialIconSearchArgs): ToolHandler {
    return Handler(context, args)
  }

  private class Handler(
    private val context: ToolContext,
    private val args: MaterialIconSearchArgs,
  ) : AbstractSubAgentToolHandler() {

    /**
     * The configuration is rebuilt from project state on every call, so toggling the toolkit
     * affects the next search.
     */
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      val project = context.project

      // Determine which tools to use based on UX AI Toolkit state
      val isMcpEnabled = isUxAiToolkitMcpEnabled(project)
      // This name only goes into the prompt text, so it must match a tool the sub-agent is
      // actually given, which is why the set below depends on the same flag.
      val searchToolName =
        if (isMcpEnabled) "icon_search" else "find_material_symbols_tool"

      // Reading, file search, code search and download are granted in both modes.
      val tools = mutableSetOf(
        ToolSetId.READ_FILE,
        ToolSetId.FIND_FILES,
        ToolSetId.CODE_SEARCH,
        ToolSetId.DOWNLOAD_MATERIAL_SYMBOL
      )
      // Without MCP the prompt names find_material_symbols_tool, so its tool set is added; with
      // MCP this code adds no search tool set.
      if (!isMcpEnabled) {
        tools.add(ToolSetId.FIND_MATERIAL_SYMBOLS)
      }

      // Example: format "xml" with MCP off turns every {{FORMAT}} into xml and {{SEARCH_TOOL}}
      // into find_material_symbols_tool, because String.replace replaces all occurrences; the
      // result becomes the sole system instruction.
      val agentConfig =
        AgentConfigurations.customAgent(
          PromptSectionOperationBuilder.createSystemInstructionAndRemoveAllOthers(
            PromptManager.getInstance()
              .getPrompt("material_symbol_search")
              .replace("{{FORMAT}}", args.format)
              .replace("{{SEARCH_TOOL}}", searchToolName)
              .replace("{{DOWNLOAD_TOOL}}", "download_material_symbol_tool")
          ),
          tools,
          emptyList(),
          hasMemory = true,
          agentToolInfo =
            AgentToolInfo(
              name = TOOL_NAME,
              shortDescription = "Searches for and downloads a Material Icon",
              longDescription =
                "Searches for a Material Icon matching the user's description.",
              resultDescription = "The absolute file path of the icon.",
            ),
        )

      // The lambda's trajectory is the sub-agent's own and shadows run's parameter; the two
      // messages are the running and completed timeline texts.
      runAgent(
        step,
        context,
        agentConfig,
        args.query,
        payloadConstructor = { trajectory ->
          LiveSubAgentPayload(
            args,
            trajectory,
            null,
            SmlBundle.message("sml.studiobot.timeline.agent.tool.materialSymbolSearch.running"),
            SmlBundle.message("sml.studiobot.timeline.agent.tool.materialSymbolSearch.completed")
          )
        },
      )
    }
  }

  companion object {
    /**
     * The same string serves as this tool's name, the sub-agent's tool name and the prompt key.
     */
    const val TOOL_NAME: String = "material_symbol_search"
  }
}
