/*
 * Declares the new-project agent as a tree of agent configurations and starts it by sending the
 * user's request to a chat. createAgentConfig builds the manager with its own persona and
 * instructions and nests the planner, product design, coder and critic agents, each made by
 * subAgent; the coder in turn holds the app icon agent. Every agent gets the same domain
 * guidelines. Permissions are set only on the manager's configuration.
 */
package com.android.studio.ml.npa

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.openapi.project.Project

/**
 * The new-project agent on the agent runtime: a manager that has a plan made, hands each task to
 * the coder, and has the critic verify the app, with product design and app icon helpers.
 */
object NewProjectAgentV2 {
  /**
   * This is the domain section of the manager and of every sub-agent, so a change here reaches all
   * six agents.
   */
  private const val GUIDELINES = PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES

  /** The manager agent with its sub-agents. */
  fun createAgentConfig(): AgentConfiguration =
    AgentConfigurations.customAgent(
      customSections =
        PromptSectionOperationBuilder.build {
          // The persona is the project common prompt plus the manager role, with a blank line
          // between. MANAGER_AGENT_SYSTEM_INSTRUCTIONS also embeds that role, so the manager's
          // prompt holds it twice.
          replace(
            PromptSectionType.PERSONA,
            PromptConstants.ANDROID_PROJECT_COMMON_PROMPT +
              "\n\n" +
              PromptConstants.MANAGER_AGENT_ROLE,
          )
          replace(
            PromptSectionType.SYSTEM_INSTRUCTIONS,
            PromptConstants.MANAGER_AGENT_SYSTEM_INSTRUCTIONS,
          )
          replace(PromptSectionType.DOMAIN_INSTRUCTIONS, GUIDELINES)
          // The default tool instructions section is dropped for the manager only; subAgent leaves
          // it as it is.
          remove(PromptSectionType.TOOL_INSTRUCTIONS)
        },
      toolIds =
        setOf(
          ToolSetId.NPA_PLAN_TOOLS,
          ToolSetId.NPA_RECALL,
          ToolSetId.WEB_SEARCH,
          ToolSetId.ASK_USER,
        ),
      subAgents =
        listOf(
          subAgent(
            "planner_agent",
            "Creates and saves a plan of a few steps for the app, and returns the first task.",
            PromptConstants.ANDROID_PROJECT_PLANNER_COMMON_PROMPT,
            setOf(ToolSetId.NPA_PLAN_TOOLS, ToolSetId.KNOWLEDGE_BASE),
          ),
          subAgent(
            "product_design_agent",
            "Writes the project brief: screens, content, navigation and visual style.",
            PromptConstants.ANDROID_PRODUCT_DESIGNER_COMMON_PROMPT,
            setOf(
              ToolSetId.WEB_SEARCH,
              ToolSetId.KNOWLEDGE_BASE,
              ToolSetId.NPA_GENERATE_IMAGE,
              ToolSetId.READ_FILE,
            ),
          ),
          subAgent(
            "coder_agent",
            "Implements one task in the project and makes sure it builds. It cannot run the app.",
            PromptConstants.CODER_AGENT_SYSTEM_INSTRUCTIONS,
            ToolSetId.defaultAgentToolList +
              setOf(ToolSetId.NPA_GENERATE_IMAGE, ToolSetId.NPA_RECALL, ToolSetId.KNOWLEDGE_BASE),
            listOf(
              subAgent(
                "app_icon_agent",
                "Generate an adaptive app icon",
                PromptConstants.ANDROID_APP_ICON_DESIGNER_COMMON_PROMPT,
                ToolSetId.defaultAgentToolList + ToolSetId.NPA_GENERATE_IMAGE,
              )
            ),
          ),
          subAgent(
            "critic_agent",
            "Deploys, runs and tests the app on a device and reports crashes and UI issues.",
            PromptConstants.CRITIC_AGENT_SYSTEM_INSTRUCTIONS,
            setOf(
              ToolSetId.LIST_DEVICES,
              ToolSetId.CONNECT_DEVICE,
              ToolSetId.LOGCAT,
              ToolSetId.UI_STATE,
              ToolSetId.ADB_SHELL_INPUT,
              ToolSetId.DEPLOY,
              ToolSetId.WAIT,
              ToolSetId.READ_FILE,
              ToolSetId.LIST_FILES,
              ToolSetId.SYNC_PROJECT,
              ToolSetId.NPA_RECALL,
            ),
          ),
        ),
      permissions =
        listOf(
          SharedPermissions.READ_PROJECT_FILE_PERMISSION,
          SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
          SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
          SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
          SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
          SharedPermissions.WEB_SEARCH_PERMISSION,
        ),
    )

  /**
   * Wraps one helper as an agent that a parent can call as a tool, with agentToolInfo giving the
   * tool name and description. The names must match those the manager instructions use, such as
   * coder_agent and critic_agent. Only the system and domain sections are replaced, so persona and
   * other sections keep their defaults. Passing subAgents nests further helpers, as the coder does
   * with the app icon agent.
   */
  private fun subAgent(
    name: String,
    description: String,
    instructions: String,
    toolIds: Set<ToolSetId>,
    subAgents: List<AgentConfiguration> = emptyList(),
  ): AgentConfiguration =
    AgentConfigurations.customAgent(
      customSections =
        PromptSectionOperationBuilder.build {
          // The instructions replace the system section whole, so each helper's prompt constant
          // must carry its own common ground.
          replace(PromptSectionType.SYSTEM_INSTRUCTIONS, instructions)
          replace(PromptSectionType.DOMAIN_INSTRUCTIONS, GUIDELINES)
        },
      toolIds = toolIds,
      subAgents = subAgents,
      agentToolInfo = AgentToolInfo(name, description),
    )
}

/** Sends [userRequest] to [conversationTarget] in the tool window. */
suspend fun newProjectAgentActionPerformed(
  project: Project,
  userRequest: String,
  conversationTarget: ConversationTarget,
) {
  // This only submits the query; conversationTarget chooses the chat that gets it, and no agent
  // configuration is passed here.
  ChatInteractionService.getInstance(project)
    .submitQueryInToolWindow(query = userRequest, conversationTarget = conversationTarget)
}
