/*
 * Builds the two LLM agents used for new-project work, a coder and a critic, each returned inside
 * an EngineerAgentInfo with its name and description. Each public getter picks a logger keyed by
 * the agent's name and the session, then hands off to createEngineerAgent. That method builds the
 * prompt provider from the given factory, adds recall and note-down tools over fixed file names,
 * and constructs the LlmAgent with a memory provider over those same files. The only state is the
 * fixed list of context files that both agents share.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.studio.ml.npa.tools.NoteDownToolV1
import com.android.studio.ml.npa.tools.RecallToolV1
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.prompts.PromptProvider

class EngineerAgentsProvider() {

    /**
     * Passed as contextFilePaths to the prompt provider factory for both agents; it is built per
     * instance and never changed.
     */
    val DEFAULT_CONTEXT_FILE_LIST: List<String> =
        listOf(
            "build.gradle.kts",
            "app/build.gradle.kts",
            "gradle/libs.versions.toml",
        )

    /**
     * Removes every tool whose name is in the exclude set, so the coder keeps editing tools but
     * loses deploy, device, screenshot, preview, plan-step and user-prompt tools; agentTools pass
     * through unchanged.
     */
    fun getCoderAgent(
        agentLoggerFactory: AgentLoggerFactory?,
        sessionId: String?,
        tools: Set<Tool<*>>,
        agentTools: Set<AgentTool<*>>,
        systemPrompt: String = PromptConstants.CODER_AGENT_SYSTEM_INSTRUCTIONS,
        promptProviderFactory: (String, Boolean, List<String>) -> PromptProvider = { instructions, useTools, files -> ConfigurablePromptProvider(instructions, useTools, files)} // Default factory
    ): EngineerAgentInfo {
        // Matching is by exact name string, so a tool named anything not listed here passes
        // through. For example, tools named deploy and take_screenshot among five inputs leave
        // three.
        val coderAgentToolExcludeSet =
            setOf(
                "analyze_current_file",
                "analyze_file",
                "live_edit",
                "render_compose_preview",
                "write_initial_plan",
                "complete_step",
                "deploy",
                "list_devices",
                "connect_device",
                "take_screenshot",
                "adb_shell_input",
                "read_logcat",
                "ui_state",
                "ask_user",
                "wait_tool",
            )
        val coderTools = tools.filterNot { coderAgentToolExcludeSet.contains(it.name) }.toSet()
        // If a logger factory is given, sessionId must be non-null or the !! throws a
        // NullPointerException. With a null factory the logger is null and sessionId is never
        // checked.
        val logger = agentLoggerFactory?.getLogger("coder_agent", sessionId!!)
        return createEngineerAgent(
            name = "coder_agent",
            description =
                "Runs the coder_agent, which has all the necessary tools for android" +
                    " development. This agent can not deploy, run and test the app on device.",
            tools = coderTools,
            agentTools = agentTools,
            systemPrompt = systemPrompt,
            usePromptHistory = true,
            agentLogger = logger,
            contextFilePaths = DEFAULT_CONTEXT_FILE_LIST,
            promptProviderFactory = promptProviderFactory
        )
    }

    /**
     * Unlike the coder, the critic gets the caller's full tool set with no filtering, so it keeps
     * the deploy, device and screenshot tools.
     */
    fun getCriticAgent(
        agentLoggerFactory: AgentLoggerFactory?,
        sessionId: String?,
        tools: Set<Tool<*>>,
        agentTools: Set<AgentTool<*>>,
        systemPrompt: String = PromptConstants.CRITIC_AGENT_SYSTEM_INSTRUCTIONS,
        promptProviderFactory: (String, Boolean, List<String>) -> PromptProvider = { instructions, useTools, files -> ConfigurablePromptProvider(instructions, useTools, files) }
    ): EngineerAgentInfo {
        val logger = agentLoggerFactory?.getLogger("critic_agent", sessionId!!)
        return createEngineerAgent(
            name = "critic_agent",
            description =
                "Runs the critic_agent, which has all the necessary tools for Android app" +
                    " quality assurance and UI analysis. This agent deploys, runs and tests the app on" +
                    " device.",
            tools = tools,
            agentTools = agentTools,
            systemPrompt = systemPrompt,
            usePromptHistory = true,
            agentLogger = logger,
            contextFilePaths = DEFAULT_CONTEXT_FILE_LIST,
            promptProviderFactory = promptProviderFactory
        )
    }

    internal fun createEngineerAgent(
        name: String,
        description: String,
        systemPrompt: String,
        usePromptHistory: Boolean,
        tools: Set<Tool<*>>,
        agentTools: Set<AgentTool<*>>,
        agentLogger: AgentLogger? = null,
        contextFilePaths: List<String>,
        promptProviderFactory: (String, Boolean, List<String>) -> PromptProvider = { instructions, useTools, files -> ConfigurablePromptProvider(instructions, useTools, files) }
    ): EngineerAgentInfo {
        // The second factory argument is always true here, whatever the caller wants, so every
        // agent built this way is set up to use tools.
        val myPromptProvider = promptProviderFactory(systemPrompt, true, contextFilePaths)
        // Set plus returns a new set and leaves the caller's set as it was. The recall tool is
        // given both memory.json and __common_issue.json__, while the note-down tool is given only
        // memory.json.
        val toolSet =
            tools +
                RecallToolV1(
                    useRootStorage = true,
                    fileNames =
                        arrayOf(
                            "memory.json",
                            "__common_issue.json__"
                        )
                ) +
                NoteDownToolV1(useRootStorage = true, fileName = "memory.json")
        // The memory provider is given the same two file names as the recall tool; if one list
        // changes, keep the other matching.
        val myAgent =
            LlmAgent(
                myPromptProvider,
                toolSet,
                agentTools,
                memoryProvider =
                    DefaultGlobalMemoryProvider(
                        arrayOf(
                            "memory.json",
                            "__common_issue.json__"
                        )
                    ),
                promptHistory = usePromptHistory,
                logger = agentLogger
            )
        // The LlmAgent is passed by position as the third argument, after the named name and
        // description.
        return EngineerAgentInfo(name = name, description = description, myAgent)
    }
}
