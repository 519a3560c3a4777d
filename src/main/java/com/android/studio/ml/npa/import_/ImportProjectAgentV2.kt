/*
 * Builds the agent configurations used to import a project of another source type into an Android
 * project. Each configuration is a set of edits to prompt sections, plus tool set ids and, for the
 * manager, file and execute permissions. createAgentConfig builds the manager and attaches the
 * tree that createSubAgents assembles from the bottom up, because each customAgent call takes
 * already-built child configs. The planner and source analysis configs are built apart from that
 * tree. No state is kept between calls, so the methods can be called in any order.
 */
package com.android.studio.ml.npa.import_

import com.android.studio.ml.npa.PromptConstants
import com.android.tools.idea.gemini.GeminiPluginApi
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId

/**
 * Holds no fields; every configuration is assembled on demand from prompt constants and tool set
 * ids.
 */
object ImportProjectAgentV2 {

    /**
     * sourceProjectType never reaches the manager's own prompt or tools; it only selects the
     * coder's and critic's tool sets inside createSubAgents.
     */
    fun createAgentConfig(sourceProjectType: GeminiPluginApi.ImportProjectType, initialInstructions: String = ""): AgentConfiguration {
        // The check is isNotEmpty, so a whitespace-only string is still appended; e.g. "Use
        // Compose" gives the base instructions + "\n\n## MIGRATION CONTEXT & DIRECTIVES:\n" + "Use
        // Compose", while "" leaves the base text unchanged.
        val managerSysInstructions = if (initialInstructions.isNotEmpty()) {
            ImportProjectPromptConstants.IMPORT_PROJECT_MANAGER_SYSTEM_INSTRUCTIONS + "\n\n## MIGRATION CONTEXT & DIRECTIVES:\n" + initialInstructions
        } else {
            ImportProjectPromptConstants.IMPORT_PROJECT_MANAGER_SYSTEM_INSTRUCTIONS
        }
        // The manager gets planning, source analysis, recall, web search, ask-user and test
        // coverage tool sets, but no file-editing tool set; code changes happen only through the
        // sub-agents listed below.
        return AgentConfigurations.customAgent(
            customSections = PromptSectionOperationBuilder.build {
                // The common Android prompt and the manager role are joined with a blank line; the
                // coder, critic and planner personas use the same pattern.
                replace(PromptSectionType.PERSONA, PromptConstants.ANDROID_PROJECT_COMMON_PROMPT + "\n\n" + PromptConstants.MANAGER_AGENT_ROLE)
                replace(PromptSectionType.SYSTEM_INSTRUCTIONS, managerSysInstructions)
                replace(PromptSectionType.DOMAIN_INSTRUCTIONS, PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES)
                // The manager prompt drops the skills and tool instruction sections entirely
                // rather than replacing them.
                remove(PromptSectionType.SKILLS)
                remove(PromptSectionType.TOOL_INSTRUCTIONS)
            },
            toolIds = setOf(ToolSetId.IMPORT_PLAN_GENERATION, ToolSetId.NPA_PLAN_TOOLS, ToolSetId.IMPORT_SOURCE_ANALYSIS, ToolSetId.NPA_RECALL, ToolSetId.WEB_SEARCH, ToolSetId.ASK_USER, ToolSetId.RUN_TEST_WITH_COVERAGE),
            subAgents = createSubAgents(sourceProjectType),
            permissions = listOf(
                SharedPermissions.READ_PROJECT_FILE_PERMISSION,
                SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
                SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
                SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
                SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
                SharedPermissions.WEB_SEARCH_PERMISSION,
                SharedPermissions.READ_FILE_PERMISSION,
                SharedPermissions.EXECUTE_PERMISSION
            )
        )
    }

    /**
     * The build order is app icon, coder, auditor, auditing coder, critic, tradeoffs, because a
     * parent needs its children's finished configs. Only three configs are returned; the rest are
     * reachable only through nesting.
     */
    private fun createSubAgents(sourceProjectType: GeminiPluginApi.ImportProjectType): List<AgentConfiguration> {
        // 0. App Icon Designer Sub-Agent
        val appIconAgent = AgentConfigurations.customAgent(
            customSections = PromptSectionOperationBuilder.build {
                // The icon agent keeps only a persona; every other section named here is removed.
                // Its tools are the default list plus image generation.
                replace(PromptSectionType.PERSONA, ImportProjectPromptConstants.IMPORT_PROJECT_APP_ICON_DESIGNER_COMMON_PROMPT)
                remove(PromptSectionType.SYSTEM_INSTRUCTIONS)
                remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
                remove(PromptSectionType.PROJECT_STRUCTURE)
                remove(PromptSectionType.SKILLS)
                remove(PromptSectionType.TOOL_INSTRUCTIONS)
            },
            toolIds = ToolSetId.defaultAgentToolList + ToolSetId.NPA_GENERATE_IMAGE,
            agentToolInfo = com.google.studiobot.agentsdk.agents.AgentToolInfo(
                "app_icon_agent",
                "Generate an adaptive app icon",
                null,
                null
            )
        )
        // 1. Coder Agent
        val coderNormalToolIds = buildSet {
            // The tool list is built as a set, so ids that appear in both the default list and the
            // extras collapse into one entry.
            addAll(ToolSetId.defaultAgentToolList)
            addAll(setOf(ToolSetId.NPA_GENERATE_IMAGE, ToolSetId.WEB_SEARCH, ToolSetId.KNOWLEDGE_BASE, ToolSetId.NPA_RECALL, ToolSetId.DELETE_FILE, ToolSetId.CHECK_TODOS_AND_FIXMES))
            // Only iOS imports get the iOS import tools; React Native and every other type do not.
            if (sourceProjectType == GeminiPluginApi.ImportProjectType.IOS) {
                add(ToolSetId.IMPORT_IOS_TOOLS)
            }
            // This mapping is repeated for the critic further down, so a new source type must be
            // added in both places to keep the two agents' skills aligned.
            val skillToolSetId: ToolSetId? = when (sourceProjectType) {
                GeminiPluginApi.ImportProjectType.IOS -> ToolSetId.IMPORT_IOS_UI_TOOLS_SKILLS
                GeminiPluginApi.ImportProjectType.REACT_NATIVE -> ToolSetId.IMPORT_REACT_NATIVE_UI_TOOLS_SKILLS
                else -> null
            }
            skillToolSetId?.let { add(it) }

            // This runs after all the adds, so these ids are stripped even when the default list
            // supplies them. The coder is left with no device, deploy, preview, wait, ask-user or
            // task tools; device work belongs to the critic.
            removeAll(setOf(
                ToolSetId.RENDER_COMPOSE_PREVIEW,
                ToolSetId.DEPLOY,
                ToolSetId.LIST_DEVICES,
                ToolSetId.CONNECT_DEVICE,
                ToolSetId.SCREENSHOT,
                ToolSetId.ADB_SHELL_INPUT,
                ToolSetId.LOGCAT,
                ToolSetId.UI_STATE,
                ToolSetId.ASK_USER,
                ToolSetId.WAIT,
                ToolSetId.TASK,
            ))
        }
        // The coder reaches the icon agent as a nested tool. It is exposed upward as
        // "implement_task", and only the auditing coder can call it.
        val coderSubAgent = AgentConfigurations.customAgent(
            customSections = PromptSectionOperationBuilder.build {
                replace(PromptSectionType.PERSONA, PromptConstants.ANDROID_PROJECT_COMMON_PROMPT + "\n\n" + PromptConstants.CODER_AGENT_ROLE)
                replace(PromptSectionType.SYSTEM_INSTRUCTIONS, ImportProjectPromptConstants.IMPORT_PROJECT_CODER_AGENT_SYSTEM_INSTRUCTIONS)
                replace(PromptSectionType.DOMAIN_INSTRUCTIONS, PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES)
            },
            toolIds = coderNormalToolIds,
            subAgents = listOf(appIconAgent),
            agentToolInfo = com.google.studiobot.agentsdk.agents.AgentToolInfo(
                "implement_task",
                "Implement the assigned task",
                null,
                null
            )
        )

        // 2. Feature Completeness Auditor Subagent
        val featureCompletenessAuditor2SubAgent = AgentConfigurations.customAgent(
            customSections = PromptSectionOperationBuilder.build {
                replace(PromptSectionType.PERSONA, ImportProjectPromptConstants.IMPORT_PROJECT_FEATURE_COMPLETENESS_AUDITOR_SYSTEM_INSTRUCTIONS_V2)
                remove(PromptSectionType.SYSTEM_INSTRUCTIONS)
                remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
                remove(PromptSectionType.TOOL_INSTRUCTIONS)
            },
            toolIds = setOf(ToolSetId.READ_FILE_OUTLINE, ToolSetId.READ_FILE, ToolSetId.LIST_FILES, ToolSetId.FIND_FILES, ToolSetId.GREP, ToolSetId.CHECK_TODOS_AND_FIXMES),
            agentToolInfo = com.google.studiobot.agentsdk.agents.AgentToolInfo(
                "audit_implementation",
                "Audit the implementation",
                null,
                null
            )
        )
        // The auditing coder has an empty tool set, so it acts only by calling the coder and the
        // auditor. The manager sees it under the name "coder_agent".
        val auditingCoderSubAgent = AgentConfigurations.customAgent(
            customSections = PromptSectionOperationBuilder.build {
                replace(PromptSectionType.PERSONA, ImportProjectPromptConstants.AUDITING_CODER_AGENT_SYSTEM_INSTRUCTIONS)
                remove(PromptSectionType.SYSTEM_INSTRUCTIONS)
                remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
                remove(PromptSectionType.TOOL_INSTRUCTIONS)
            },
            toolIds = emptySet(),
            subAgents = listOf(coderSubAgent, featureCompletenessAuditor2SubAgent),
            agentToolInfo = com.google.studiobot.agentsdk.agents.AgentToolInfo(
                "coder_agent",
                "Runs the coder_agent, which has all the necessary tools for android development. This agent can not deploy, run and test the app on device.",
                null,
                null
            )
        )


        // 4. Critic Agent
        val criticToolIds = buildSet {
            // The critic gets device, deploy, logcat, UI state, preview, sync and test tools plus
            // read and list, but no write tool, so it can test and report but not edit.
            addAll(setOf(ToolSetId.LIST_DEVICES, ToolSetId.CONNECT_DEVICE, ToolSetId.SCREENSHOT, ToolSetId.LOGCAT, ToolSetId.UI_STATE, ToolSetId.ADB_SHELL_INPUT, ToolSetId.DEPLOY, ToolSetId.WAIT, ToolSetId.READ_FILE, ToolSetId.LIST_FILES, ToolSetId.SYNC_PROJECT, ToolSetId.NPA_RECALL, ToolSetId.RENDER_COMPOSE_PREVIEW, ToolSetId.RUN_TEST_WITH_COVERAGE, ToolSetId.CHECK_TODOS_AND_FIXMES))
            val skillToolSetId: ToolSetId? = when (sourceProjectType) {
                GeminiPluginApi.ImportProjectType.IOS -> ToolSetId.IMPORT_IOS_UI_TOOLS_SKILLS
                GeminiPluginApi.ImportProjectType.REACT_NATIVE -> ToolSetId.IMPORT_REACT_NATIVE_UI_TOOLS_SKILLS
                else -> null
            }
            skillToolSetId?.let { add(it) }
        }
        val criticSubAgent = AgentConfigurations.customAgent(
            customSections = PromptSectionOperationBuilder.build {
                replace(PromptSectionType.PERSONA, PromptConstants.ANDROID_PROJECT_COMMON_PROMPT + "\n\n" + PromptConstants.CRITIC_AGENT_ROLE)
                // The shared reporting guidance comes before the import-specific critic
                // instructions, separated by a blank line.
                replace(PromptSectionType.SYSTEM_INSTRUCTIONS, PromptConstants.ANDROID_REPORTEE_REPORTING_GUIDANCE + "\n\n" + ImportProjectPromptConstants.IMPORT_PROJECT_CRITIC_AGENT_SYSTEM_INSTRUCTIONS)
                replace(PromptSectionType.DOMAIN_INSTRUCTIONS, PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES)
                remove(PromptSectionType.TOOL_INSTRUCTIONS)
            },
            toolIds = criticToolIds,
            agentToolInfo = com.google.studiobot.agentsdk.agents.AgentToolInfo(
                "critic_agent",
                "Runs the critic_agent, which has all the necessary tools for Android app quality assurance and UI analysis. This agent deploys, runs and tests the app on device.",
                null,
                null
            )
        )

        // 5. Gather Tradeoffs Agent
        val gatherTradeoffsSubAgent = AgentConfigurations.customAgent(
            customSections = PromptSectionOperationBuilder.build {
                // The tradeoffs persona is composed inline after the source analysis common
                // prompt. ASK_USER is its only tool, which fits the repeated ask-user loop its
                // text describes.
                replace(
                    PromptSectionType.PERSONA,
                    ImportProjectPromptConstants.IMPORT_PROJECT_SOURCE_ANALYSIS_COMMON_PROMPT + "\n\nYou are a tradeoff gathering agent. " +
                    "Your only goal is to interact with the user in Guided Mode to gather their preferences on specific technical tradeoffs or implementation details.\n" +
                    "This tool should NOT be used in Autonomous Mode.\n" +
                    "Use the ask_user tool repeatedly to present options to the user until all necessary questions have been answered.\n" +
                    "Once you have gathered all the required information, summarize the user's choices and report them back to the manager."
                )
                remove(PromptSectionType.SYSTEM_INSTRUCTIONS)
                remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
                remove(PromptSectionType.TOOL_INSTRUCTIONS)
            },
            toolIds = setOf(ToolSetId.ASK_USER),
            agentToolInfo = com.google.studiobot.agentsdk.agents.AgentToolInfo(
                "gather_tradeoffs_agent",
                "Gather user responses about the tradeoffs and implementation tradeoffs by using the AskUserTool repeatedly until all the questions have been answered.",
                null,
                null
            )
        )

        // This list order is the order in which the sub-agents are handed to the manager's
        // subAgents.
        return listOf(auditingCoderSubAgent, criticSubAgent, gatherTradeoffsSubAgent)
    }
    /**
     * The planner is not attached to the manager's tree. It can only use the plan tools and the
     * knowledge base, and the project structure section is removed from its prompt.
     */
    internal fun getPlannerAgentConfig(): AgentConfiguration {

        return AgentConfigurations.customAgent(
            customSections = PromptSectionOperationBuilder.build {
                replace(PromptSectionType.PERSONA, PromptConstants.ANDROID_PROJECT_COMMON_PROMPT + "\n\n" + ImportProjectPromptConstants.IMPORT_PLANNER_AGENT_ROLE)
                replace(PromptSectionType.SYSTEM_INSTRUCTIONS, ImportProjectPromptConstants.IMPORT_PLANNER_AGENT_PLAN_GENERATION_GUIDANCE)
                replace(PromptSectionType.DOMAIN_INSTRUCTIONS, PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES)
                remove(PromptSectionType.PROJECT_STRUCTURE)
                remove(PromptSectionType.TOOL_INSTRUCTIONS)
            },
            toolIds = setOf(ToolSetId.NPA_PLAN_TOOLS, ToolSetId.KNOWLEDGE_BASE),
        )
    }

    /**
     * Takes no source type, so the iOS import tools and WRITE_FILE are included for every import.
     * SYSTEM_INSTRUCTIONS is neither replaced nor removed here, so that section is left as the SDK
     * builds it.
     */
    internal fun getSourceAnalysisAgentConfig(): AgentConfiguration {

        return AgentConfigurations.customAgent(
            customSections = PromptSectionOperationBuilder.build {
                replace(PromptSectionType.PERSONA, ImportProjectPromptConstants.IMPORT_PROJECT_SOURCE_ANALYSIS_COMMON_PROMPT)
                replace(PromptSectionType.DOMAIN_INSTRUCTIONS, PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES)
                remove(PromptSectionType.TOOL_INSTRUCTIONS)
            },
            toolIds = setOf(ToolSetId.READ_FILE_OUTLINE, ToolSetId.READ_FILE, ToolSetId.WRITE_FILE, ToolSetId.LIST_FILES, ToolSetId.IMPORT_IOS_TOOLS, ToolSetId.FIND_FILES, ToolSetId.VERSION_LOOKUP, ToolSetId.GREP, ToolSetId.KNOWLEDGE_BASE),
        )
    }

}
