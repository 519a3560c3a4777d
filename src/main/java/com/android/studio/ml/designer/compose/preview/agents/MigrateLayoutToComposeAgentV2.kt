/*
 * Builds a tree of agent configurations for migrating XML layouts to Jetpack Compose, with a
 * planner at the top, one executor beneath it, and three helpers (screenshot, theme extraction,
 * visual comparison) beneath the executor. Each level loads its rule text from PromptManager by
 * key and fills in any path placeholder. It then hands a persona, instruction sections, tool set
 * IDs and child agents to AgentConfigurations.customAgent. The planner gathers app metadata first,
 * then builds the executor, which builds its three helpers, so every call to createPlannerConfig
 * produces a fresh tree. Only the planner passes a permission list, and only the child agents
 * carry an AgentToolInfo.
 */
package com.android.studio.ml.designer.compose.preview.agents

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.android.studio.ml.designer.compose.preview.agents.tools.AppMetadataGatherer
import com.android.studio.ml.npa.PromptConstants
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project

/**
 * A planner-executor agent dedicated to the analysis, execution, and optimization stages
 * of migrating layouts to Jetpack Compose in Android apps (V2).
 */
@StabilityInferred(parameters = 1)
object MigrateLayoutToComposeAgentV2 {

    /**
     * Creates an [AgentConfiguration] for the Jetpack Compose migration planner agent using the
     * custom builder pattern.
     *
     * @param project The [Project] context to use.
     * @return An [AgentConfiguration] defining the planner's behavior.
     */
    suspend fun createPlannerConfig(project: Project): AgentConfiguration {
        // 1. Gather app metadata for project insights
        val appMetadata = AppMetadataGatherer.gather(project)
        // 2. Load the standard reusable planner rules prompt
        val plannerPrompt = PromptManager.getInstance().getPrompt("migrate/plan_migration_rules")

        // 3. Build the planner system instructions from modular parts
        val systemInstructions =
            plannerPrompt +
                "\n\n" +
                """
                Here is some context about the app that can help with the migration planning.
                The following provides insight into the application's overall structure, including themes to gauge the styling system in use, resource layout qualifiers indicating what form factors the app supports, activities and fragments to help construct the navigation hierarchy, and current Compose usage to measure migration progress:

                ${appMetadata.toPromptFormat()}
                """
                    .trimIndent()

        // 4. Create the executor sub-agent for this planner
        val executorSubAgent = createExecutorConfig(project)

        // 5. Build the custom agent configuration using the builder pattern
        val promptOperations = PromptSectionOperationBuilder.build {
            // The persona joins two shared constants with a blank line between them, whereas the
            // executor and the helpers each use an inline one-sentence persona.
            replace(
                PromptSectionType.PERSONA,
                PromptConstants.ANDROID_PROJECT_COMMON_PROMPT +
                    "\n\n" +
                    PromptConstants.PLANNER_AGENT_ROLE,
            )
            // The system instructions are the loaded planner rules followed by the app metadata
            // block, so the planner gets project context that is not passed to the executor or any
            // helper.
            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemInstructions)
            // This is the same domain-guidance constant the executor uses, so both levels share
            // one set of Android guidelines.
            replace(
                PromptSectionType.DOMAIN_INSTRUCTIONS,
                PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES,
            )
            // The planner removes the project-structure and tool-instruction sections, while the
            // executor and helpers only replace sections and remove none.
            remove(PromptSectionType.PROJECT_STRUCTURE)
            remove(PromptSectionType.TOOL_INSTRUCTIONS)
        }

        // The planner's tools cover reading, writing, listing, finding, grepping and opening
        // files, asking the user, web search, a knowledge base and the migration skills set.
        // Preview rendering, building and device tools appear only in the child agents' sets.
        val availableToolSets =
            setOf(
                ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
                ToolSetId.READ_FILE,
                ToolSetId.WRITE_FILE,
                ToolSetId.LIST_FILES,
                ToolSetId.FIND_FILES,
                ToolSetId.GREP,
                ToolSetId.OPEN_FILE,
                ToolSetId.ASK_USER,
                ToolSetId.WEB_SEARCH,
                ToolSetId.KNOWLEDGE_BASE,
            )

        // The executor is the planner's single child, so it must be built before this list, which
        // is why createExecutorConfig is called earlier in this method.
        val subAgents = listOf(executorSubAgent)

        // This grants read, write, executable-write and delete on project files, access to
        // git-ignored files, web search and general file reading. No other configuration in this
        // object passes a permissions argument.
        val additionalPermissions =
            listOf(
                SharedPermissions.READ_PROJECT_FILE_PERMISSION,
                SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
                SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
                SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
                SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
                SharedPermissions.WEB_SEARCH_PERMISSION,
                SharedPermissions.READ_FILE_PERMISSION,
            )

        // No agentToolInfo is given here, unlike every child configuration built below.
        return AgentConfigurations.customAgent(
            customSections = promptOperations,
            toolIds = availableToolSets,
            subAgents = subAgents,
            permissions = additionalPermissions,
        )
    }

    /**
     * Creates an [AgentConfiguration] for the Jetpack Compose migration executor agent.
     *
     * @param project The [Project] context to use.
     * @return An [AgentConfiguration] defining the executor's behavior.
     */
    fun createExecutorConfig(project: Project): AgentConfiguration {
        // Build the step-specific instructions
        val migrateLayoutPrompt = PromptManager.getInstance().getPrompt("migrate/migrate_layout_rules")

        // Create the screenshot sub-agent for this executor
        val screenshotSubAgent = createScreenshotAgentConfig(project)

        // Create the theme extraction sub-agent for this executor
        val extractThemeSubAgent = createExtractThemeAgentConfig()

        // Create the visual compare sub-agent for this executor
        val visualCompareSubAgent = createVisualCompareAgentConfig(project)

        // The executor's section operations set a persona, the migrate_layout_rules prompt and the
        // shared domain guidance, and no section is removed.
        val promptOperations = PromptSectionOperationBuilder.build {
            replace(
                PromptSectionType.PERSONA,
                "You are an expert Android developer specializing in Jetpack Compose migration.",
            )
            // The loaded rules are used as-is with no placeholder substitution, unlike the
            // screenshot and visual-compare helpers.
            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, migrateLayoutPrompt)
            replace(
                PromptSectionType.DOMAIN_INSTRUCTIONS,
                PromptConstants.ANDROID_AGENT_CONTEXT_AND_GUIDELINES,
            )
        }

        // Assemble the configuration using the custom agent builder
        return AgentConfigurations.customAgent(
            customSections = promptOperations,
            toolIds =
                ToolSetId.defaultAgentToolList +
                    setOf(
                        ToolSetId.RENDER_COMPOSE_PREVIEW,
                        ToolSetId.LOCATE_ANDROID_RESOURCES,
                        ToolSetId.RESOLVE_RESOURCE,
                        ToolSetId.WEB_SEARCH,
                        ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
                    ),
            subAgents = listOf(screenshotSubAgent, extractThemeSubAgent, visualCompareSubAgent),
            agentToolInfo =
                AgentToolInfo(
                    name = "migrate_layout",
                    shortDescription = "Migrates a specific layout XML file to Jetpack Compose.",
                    longDescription =
                        "Invokes the migration agent to convert an XML layout to Compose. Pass the absolute path of the layout XML file in the prompt.",
                    resultDescription = "The result of the migration, including the generated Compose code.",
                ),
        )
    }

    /**
     * This helper is meant to capture a layout's look before migration, and its prompt is told the
     * folder where the screenshots belong.
     */
    private fun createScreenshotAgentConfig(project: Project): AgentConfiguration {
        // With basePath "/work/app" the folder becomes
        // "/work/app/migration_artifacts/before_screenshots". When basePath is null, the relative
        // "migration_artifacts/before_screenshots" is used instead.
        val screenshotPath = project.basePath?.plus("/migration_artifacts/before_screenshots") ?: "migration_artifacts/before_screenshots"
        val screenshotPromptTemplate =
            PromptManager.getInstance().getPrompt("generate_screenshot_test_rules")
        // String.replace swaps every occurrence of the placeholder, and if the template lacks it
        // the prompt passes through unchanged.
        val screenshotPrompt = screenshotPromptTemplate.replace("{{SCREENSHOT_PATH}}", screenshotPath)

        // Only persona and system instructions are replaced, as in the other two helpers, so no
        // domain-guidance section is set at this level.
        val promptOperations = PromptSectionOperationBuilder.build {
            replace(
                PromptSectionType.PERSONA,
                "You are an expert Android QA engineer specializing in generating screenshot tests.",
            )
            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, screenshotPrompt)
        }
        // This adds just ADB_PULL to the default tool list, and its result description promises
        // paths to the generated screenshots.
        return AgentConfigurations.customAgent(
            customSections = promptOperations,
            toolIds =
                ToolSetId.defaultAgentToolList +
                    ToolSetId.ADB_PULL,
            agentToolInfo =
                AgentToolInfo(
                    name = "generate_screenshot_test",
                    shortDescription =
                        "Generates a screenshot test for a layout XML to capture its visual state.",
                    longDescription =
                        "Invokes the screenshot test agent to generate a screenshot test, run it on a device, and pull the resulting screenshots. Pass the layout XML path.",
                    resultDescription = "Paths to the generated screenshots.",
                ),
        )
    }

    /**
     * The theme helper takes no project because its prompt is an inline literal with no path
     * placeholder to fill.
     */
    private fun createExtractThemeAgentConfig(): AgentConfiguration {
        // trimIndent strips the shared leading indent and the blank first and last lines, so the
        // objective and numbered steps start at column zero.
        val extractThemePrompt =
            """
            Objective: Extract and map all colors, fonts, and theme attributes used in the provided XML layout to the project's Compose theme.
            1. **Familiarization:** Invoke the `locate_android_resources` tool using the target XML layout path to discover exactly where the existing `themes.xml` and `colors.xml` are located before attempting to parse them for extraction. DO NOT search the workspace manually.
            2. **Implementation:** Read the `android_theme_extraction` skill carefully. Apply the steps from the skill to identify, trace, and implement all colors and themes from the target XML layouts into the project's Compose theme files.
            3. Ask user if they are happy with result of theme extraction
            """.trimIndent()

        val promptOperations = PromptSectionOperationBuilder.build {
            replace(
                PromptSectionType.PERSONA,
                "You are an expert Android developer specializing in theme extraction and Jetpack Compose styling.",
            )
            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, extractThemePrompt)
        }

        // The tool set is narrow: resource lookup, file read, write and list, the skills set and
        // ask-user, matching the three prompt steps. It has no grep, build or device tools.
        return AgentConfigurations.customAgent(
            customSections = promptOperations,
            toolIds =
                setOf(
                    ToolSetId.LOCATE_ANDROID_RESOURCES,
                    ToolSetId.READ_FILE,
                    ToolSetId.WRITE_FILE,
                    ToolSetId.LIST_FILES,
                    ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
                    ToolSetId.ASK_USER,
                ),
            agentToolInfo =
                AgentToolInfo(
                    name = "extract_theme",
                    shortDescription = "Extracts theme attributes and resources from a layout XML and implements them in Compose.",
                    longDescription =
                        "Invokes the theme extraction agent to identify, trace, and implement all colors and themes from the target XML layouts into the project's Compose theme files. Pass the layout XML path.",
                    resultDescription = "The result of the theme extraction.",
                ),
        )
    }

    /**
     * The visual-compare helper is pointed at the artifacts root rather than at the screenshot
     * subfolder.
     */
    private fun createVisualCompareAgentConfig(project: Project): AgentConfiguration {
        // With basePath "/work/app" this yields "/work/app/migration_artifacts", the parent of the
        // screenshot helper's "before_screenshots" folder. A null basePath falls back to the
        // relative "migration_artifacts".
        val screenshotPath = project.basePath?.plus("/migration_artifacts") ?: "migration_artifacts"
        val visualComparePromptTemplate = PromptManager.getInstance().getPrompt("migrate/layout_visual_compare_rules")
        // The placeholder name matches the screenshot template's, but here it is filled with the
        // broader root path, so the before screenshots lie beneath it.
        val visualComparePrompt = visualComparePromptTemplate.replace("{{SCREENSHOT_PATH}}", screenshotPath)

        val promptOperations = PromptSectionOperationBuilder.build {
            replace(
                PromptSectionType.PERSONA,
                "You are an expert Android layout visual parity and test migration engineer.",
            )
            replace(PromptSectionType.SYSTEM_INSTRUCTIONS, visualComparePrompt)
        }

        // This is the widest helper tool set. Besides file access and grep it includes building,
        // testing, deploying, device input, logcat, waiting, pulling from the device and the
        // comparison judge, which fits its description of building, running and comparing before
        // refining the Compose code.
        return AgentConfigurations.customAgent(
            customSections = promptOperations,
            toolIds =
                setOf(
                    ToolSetId.READ_FILE,
                    ToolSetId.WRITE_FILE,
                    ToolSetId.LIST_FILES,
                    ToolSetId.GREP,
                    ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE,
                    ToolSetId.WAIT,
                    ToolSetId.LOGCAT,
                    ToolSetId.ADB_SHELL_INPUT,
                    ToolSetId.DEPLOY,
                    ToolSetId.TEST_PROJECT,
                    ToolSetId.BUILD_PROJECT,
                    ToolSetId.ADB_PULL,
                    ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
                ),
            agentToolInfo =
                AgentToolInfo(
                    name = "layout_visual_compare_agent",
                    shortDescription =
                        "Performs visual comparison between before and after screenshots and iteratively improves the Compose layout.",
                    longDescription =
                        "Invokes the visual comparison agent to adapt baseline tests, build and run tests, compare the before/after screenshots using CompareImagesTool, and refine the Compose code. Pass the original layout XML path and the migrated Compose path.",
                    resultDescription = "Visual comparison report and optimized Jetpack Compose codebase summary.",
                ),
        )
    }
}
