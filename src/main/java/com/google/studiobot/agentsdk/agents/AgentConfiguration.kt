package com.google.studiobot.agentsdk.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.impl.tools.HandOffTool
import com.google.studiobot.agentsdk.impl.tools.SubAgentTool
import com.google.studiobot.agentsdk.permissions.Permission
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.trajectory.ExperimentalSubAgentsApi
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlinx.serialization.Serializable

/**
 * What an agent is: its changes to the default system prompt ([promptSectionOperations]), the tool
 * sets it may use ([toolIds]), the [subAgents] it may call as tools, and the [permissions] granted
 * to it beforehand.
 *
 * @property hasMemory whether the agent is meant to keep what it learned between its runs.
 * @property agentToolInfo how the agent is offered as a tool when it is a sub-agent.
 * @property includeMcpTools whether the tools of the connected MCP servers are added.
 * @property enablePlanningMode whether the agent plans in an artifact before it acts.
 * @property skills the skills offered to the agent; null offers the project's.
 * @property contextSources the project context its prompt may hold; null allows every source.
 */
data class AgentConfiguration(
  val promptSectionOperations: Map<PromptSectionType, PromptSectionOp> = emptyMap(),
  val toolIds: Set<ToolSetId> = emptySet(),
  val subAgents: List<AgentConfiguration> = emptyList(),
  val hasMemory: Boolean = false,
  val agentToolInfo: AgentToolInfo? = null,
  val permissions: List<Permission> = emptyList(),
  val includeMcpTools: Boolean = false,
  val enablePlanningMode: Boolean = false,
  val skills: List<Skill>? = null,
  val contextSources: List<ContextSource>? = null,
)

/** Project context that can reach an agent's prompt. */
enum class ContextSource {
  /** What the project structure providers tell of the project. */
  PROJECT_STRUCTURE,

  /** The AGENTS.md files of the project. */
  AGENTS_MD,
}

/** The configuration in its saved form. */
fun AgentConfiguration.asData(): AgentConfigurationData =
  AgentConfigurationData(
    promptSectionOperations = promptSectionOperations,
    toolIds = toolIds,
    subAgents = subAgents.map { it.asData() },
    hasMemory = hasMemory,
    agentToolInfo = agentToolInfo,
    preGrantedPermissionIds = permissions.map { it.id }.takeIf { it.isNotEmpty() },
    includeMcpTools = includeMcpTools,
    enablePlanningMode = enablePlanningMode,
  )

/** An [AgentConfiguration] as it is saved with a conversation. */
@Serializable
data class AgentConfigurationData(
  val promptSectionOperations: Map<PromptSectionType, PromptSectionOp> = emptyMap(),
  val toolIds: Set<ToolSetId> = emptySet(),
  val subAgents: List<AgentConfigurationData> = emptyList(),
  val hasMemory: Boolean = false,
  val agentToolInfo: AgentToolInfo? = null,
  val preGrantedPermissionIds: List<String>? = null,
  val includeMcpTools: Boolean = false,
  val enablePlanningMode: Boolean = false,
) {
  /** The permissions granted beforehand, or null if none are; unknown ids are skipped. */
  val preGrantedPermissions: List<Permission>?
    get() = preGrantedPermissionIds?.mapNotNull { id -> knownPermissions.find { it.id == id } }
}

/** The permissions an agent can be granted beforehand, found by id when a configuration loads. */
private val knownPermissions: List<Permission>
  get() =
    SharedPermissions.ALL_FILE_PERMISSIONS +
      listOf(
        SharedPermissions.EXECUTE_PERMISSION,
        SharedPermissions.DEVICE_ACCESS,
        SharedPermissions.WEB_SEARCH_PERMISSION,
        SharedPermissions.READ_URL_PERMISSION,
        SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
      )

/** The agent configurations the IDE offers. */
object AgentConfigurations {
  /** The agent of the chat: the default tools, MCP tools, and planning where it is enabled. */
  fun genericAgent(): AgentConfiguration =
    AgentConfiguration(
      toolIds = ToolSetId.defaultAgentToolList,
      includeMcpTools = true,
      enablePlanningMode = StudioBotFlags.getInstance().isPlanningModeEnabled,
    )

  /**
   * An agent made for one task: [customSections] change the default prompt, [toolIds] name its
   * tools, [subAgents] are offered to it as tools unless not [isUsingSubAgents], and [permissions]
   * are granted to it beforehand. It is offered [skills] (null: the project's), its prompt holds
   * the project context of [allowedContextSources] (null: all), it may change files only if
   * [isEditable], and it plans in an artifact before it acts with [enableStatefulWorkflow].
   */
  fun customAgent(
    customSections: Map<PromptSectionType, PromptSectionOp>,
    toolIds: Set<ToolSetId>,
    subAgents: List<AgentConfiguration> = emptyList(),
    hasMemory: Boolean = false,
    agentToolInfo: AgentToolInfo? = null,
    permissions: List<Permission> = emptyList(),
    skills: List<Skill>? = null,
    isEditable: Boolean = true,
    isUsingSubAgents: Boolean = true,
    allowedContextSources: List<ContextSource>? = null,
    enableStatefulWorkflow: Boolean = false,
  ): AgentConfiguration =
    AgentConfiguration(
      customSections,
      if (isEditable) toolIds else toolIds - FILE_CHANGING_TOOLS,
      if (isUsingSubAgents) subAgents else emptyList(),
      hasMemory,
      agentToolInfo,
      permissions,
      enablePlanningMode = enableStatefulWorkflow,
      skills = skills,
      contextSources = allowedContextSources,
    )

  /** The tool sets that change the project's files. */
  private val FILE_CHANGING_TOOLS = setOf(ToolSetId.WRITE_FILE, ToolSetId.DELETE_FILE)

  /** The configuration saved as [data]. */
  fun fromData(data: AgentConfigurationData): AgentConfiguration =
    AgentConfiguration(
      promptSectionOperations = data.promptSectionOperations,
      toolIds = data.toolIds,
      subAgents = data.subAgents.map { fromData(it) },
      hasMemory = data.hasMemory,
      agentToolInfo = data.agentToolInfo,
      permissions = data.preGrantedPermissions.orEmpty(),
      includeMcpTools = data.includeMcpTools,
      enablePlanningMode = data.enablePlanningMode,
    )
}

/** The tool sets [configuration] asks for, in [ToolSetId] order so the prompt stays the same. */
fun resolveTools(configuration: AgentConfiguration): List<ToolSetId> =
  ToolSetId.entries.filter { it in configuration.toolIds }

/**
 * The tools that the sub-agents of [configuration] offer, at every depth, with the hand-off tool
 * they use; what is needed to read back the payloads of their calls.
 */
@ExperimentalSubAgentsApi
fun collectSubAgentTools(configuration: AgentConfiguration): List<Tool<*>> {
  fun collect(config: AgentConfiguration): List<Tool<*>> =
    config.subAgents.flatMap { listOf(SubAgentTool.create(it)) + collect(it) }
  val tools = collect(configuration)
  return if (tools.isEmpty()) tools else tools + HandOffTool()
}
