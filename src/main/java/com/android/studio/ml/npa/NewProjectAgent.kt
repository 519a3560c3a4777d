/*
 * Builds a hierarchy of LLM agents for new-project work and streams what the top-level manager
 * agent produces. On the first run, or on the first run after close, run starts a logging session
 * and builds the manager agent. Among the manager's sub-agents are a planner, a product designer,
 * a coder and a critic, each wrapped as an agent tool with its own tool set. The manager's output
 * is then forwarded item by item into the returned flow. initializeAgents sets sessionId and the
 * loggers as shared state, and every agent builder reads them, so initialization must come before
 * any agent is built. Each run also wraps the caller's context with a fixed set of pre-granted
 * permissions.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.Status
import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.deploy.DeployToolV1
import com.android.studio.ml.device.AdbShellInputToolV1
import com.android.studio.ml.device.ConnectDeviceToolV1
import com.android.studio.ml.device.ListDevicesToolV1
import com.android.studio.ml.device.LogcatToolV1
import com.android.studio.ml.device.UiStateToolV1
import com.android.studio.ml.device.WaitToolV1
import com.android.studio.ml.npa.logs.AgentLoggerFactory
import com.android.studio.ml.npa.logs.formatAsPrettyString
import com.android.studio.ml.npa.tools.AppIconTool
import com.android.studio.ml.npa.tools.CreateNewPlanTool
import com.android.studio.ml.npa.tools.EvalTools
import com.android.studio.ml.npa.tools.GenerateImageToolV1
import com.android.studio.ml.npa.tools.NoteDownToolV1
import com.android.studio.ml.npa.tools.PlanTools
import com.android.studio.ml.npa.tools.ProductDesignTool
import com.android.studio.ml.npa.tools.RecallToolV1
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.LlmAgentTool
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.tools.read.ReadFileToolV1
import com.google.aiplugin.agents.tools.search.ListFilesToolV1
import com.google.aiplugin.agents.tools.ui.AskUserToolV1
import com.google.aiplugin.agents.tools.websearch.WebSearchToolV1
import com.google.aiplugin.agents.tools.write.DeleteFileToolV1
import com.google.aiplugin.rag.doc.KbArticleLookupToolV1
import com.google.aiplugin.rag.doc.KbSearchToolV1
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.datamodel.agents.RetryConfig
import com.google.studiobot.datamodel.agents.defaultRetryConfig
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.VisibleForTesting

/**
 * The caller's tools are all given to the app icon agent and merged into the coder's tools, but
 * only the one named gradle_sync reaches the critic; isEvalMode swaps the real ask-user tool for
 * EvalTools.FakeAskUserTool.
 */
class NewProjectAgent(
  private val appDetails: String,
  private val tools: Set<Tool<*>>,
  private val isEvalMode: Boolean = false,
) : Agent {
  private val PLANNER_PREFIX = "planner"
  /**
   * Used both as the planner's logger name and as the prefix of its plan tool name, giving
   * "planner_agent_create_new_plan".
   */
  private val PLANNER_AGENT_PREFIX = "planner_agent"
  /**
   * A null value means the agent tree has to be built; run checks it before calling the manager,
   * and close sets it back to null.
   */
  private var managerAgent: LlmAgent? = null
  private val agentLoggerFactory = AgentLoggerFactory.getInstance()

  override val managesOwnPromptHistory: Boolean = true

  /**
   * Both fields are assigned only in initializeAgents, so reading them earlier throws; close
   * therefore checks isInitialized before ending the session.
   */
  private lateinit var sessionId: String
  private lateinit var npalogger: AgentLogger

  /**
   * The session must be started first because every create method below passes sessionId to its
   * logger.
   */
  private fun initializeAgents(context: InvocationContext) {
    sessionId = agentLoggerFactory.startSession(context.project, null, "npa")
    npalogger = agentLoggerFactory.getLogger("npa", sessionId)
    // These paths reach only the planner and product design agents, as their requiredContextPaths.
    val contextFilePaths =
      listOf(
        "build.gradle.kts",
        "app/build.gradle.kts",
        "gradle/libs.versions.toml",
      )
    val managerAgentTools = createManagerAgentTools(contextFilePaths)
    var managerTools =
      buildList<Tool<*>> {
          // The manager recalls from the same two files that its memory provider below reads, and
          // notes are written to memory.json only.
          add(
            RecallToolV1(
              useRootStorage = true,
              fileNames = arrayOf("memory.json", "__common_issue.json__"),
            )
          )
          add(NoteDownToolV1(useRootStorage = true, fileName = "memory.json"))
          addAll(PlanTools.tools)
          add(WebSearchToolV1())
        }
        .plus(if (isEvalMode) EvalTools.FakeAskUserTool() else AskUserToolV1())
    // If PlanTools supplies a tool with this name, the manager never gets it, while the planner
    // still receives the full PlanTools set.
    val managerAgentToolExcludeSet = setOf("save_plan_steps")
    managerTools = managerTools.filterNot { managerAgentToolExcludeSet.contains(it.name) }
    managerAgent =
      LlmAgent(
        ConfigurablePromptProvider(
          baseInstructions = PromptConstants.MANAGER_AGENT_SYSTEM_INSTRUCTIONS,
          includeAppDetails = false,
        ),
        managerTools.toSet(),
        agents = managerAgentTools,
        memoryProvider =
          DefaultGlobalMemoryProvider(arrayOf("memory.json", "__common_issue.json__")),
        debugLog = true,
        logger = agentLoggerFactory.getLogger("manager_agent", sessionId),
      )
  }

  private fun getPregrantedPermissions(project: Project): PermissionChecker {
    // Permissions granted up front so the agents can work on the project without prompting
    val prePermissionGrantedList =
      arrayOf(
        SharedPermissions.READ_PROJECT_FILE_PERMISSION,
        SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
        SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
        SharedPermissions.DELETE_PROJECT_FILE_PERMISSION,
        SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION,
        SharedPermissions.WEB_SEARCH_PERMISSION,
      )

    return PermissionChecker(prePermissionGrantedList.toList(), emptyList(), project)
  }

  /**
   * The planner gets the plan tools plus knowledge-base search and article lookup, and no file or
   * device tools.
   */
  private fun createPlannerAgent(contextFilePaths: List<String>): LlmAgent {
    val tools = buildSet {
      addAll(PlanTools.tools)
      add(KbSearchToolV1())
      add(KbArticleLookupToolV1())
    }
    return LlmAgent(
      ConfigurablePromptProvider(
        baseInstructions = PromptConstants.ANDROID_PROJECT_PLANNER_COMMON_PROMPT,
        includeAppDetails = true,
        requiredContextPaths = contextFilePaths,
      ),
      tools,
      debugLog = true,
      logger = agentLoggerFactory.getLogger(PLANNER_AGENT_PREFIX, sessionId),
    )
  }

  private fun createProductDesignAgent(contextFilePaths: List<String>): LlmAgent {
    val tools = buildSet {
      addAll(setOf(WebSearchToolV1(), KbSearchToolV1(), KbArticleLookupToolV1()))

      // The image tool is added only while a Gemini API key is set, and this is checked each time
      // the agents are built.
      if (isGenerateImageToolV1Available()) {
        add(GenerateImageToolV1())
      }

      add(ReadFileToolV1())
    }

    return LlmAgent(
      ConfigurablePromptProvider(
        baseInstructions = PromptConstants.ANDROID_PRODUCT_DESIGNER_COMMON_PROMPT,
        includeAppDetails = true,
        requiredContextPaths = contextFilePaths,
      ),
      tools,
      debugLog = true,
      logger = agentLoggerFactory.getLogger("product_design_agent", sessionId),
    )
  }

  /**
   * Returns four agent tools: the plan creator, the product designer, and the coder and critic
   * built by EngineerAgentsProvider; the app icon agent is reachable only through the coder.
   */
  private fun createManagerAgentTools(contextFilePaths: List<String>): Set<AgentTool<*>> {
    val generateImageToolV1 =
      if (isGenerateImageToolV1Available()) {
        GenerateImageToolV1()
      } else {
        null
      }
    val appIconAgentTool: AgentTool<*> =
      AppIconTool(
        name = "app_icon_agent",
        description = "Generate an adaptive app icon",
        llmAgent =
          LlmAgent(
            ConfigurablePromptProvider(
              baseInstructions = PromptConstants.ANDROID_APP_ICON_DESIGNER_COMMON_PROMPT,
            ),
            buildSet {
              addAll(tools)
              // generateImageToolV1 is null when no API key is set, and in that case nothing is
              // added.
              generateImageToolV1?.also { add(it) }
            },
            debugLog = true,
            logger = agentLoggerFactory.getLogger("app_icon_agent", sessionId),
          ),
      )
    // setOfNotNull drops the image tool when it is null, leaving four tools.
    val engineerTools =
      setOfNotNull<Tool<*>>(
        generateImageToolV1,
        WebSearchToolV1(),
        DeleteFileToolV1(),
        KbSearchToolV1(),
        KbArticleLookupToolV1(),
      )
    val criticTools =
      setOfNotNull<Tool<*>>(
        ListDevicesToolV1(),
        ConnectDeviceToolV1(),
        LogcatToolV1(),
        UiStateToolV1(),
        AdbShellInputToolV1(),
        DeployToolV1(),
        WaitToolV1(),
        ReadFileToolV1(),
        ListFilesToolV1(),
      ) +
        tools.filter { it.name == "gradle_sync" } // We want to provide the tool for critic agent

    // The caller's tools come first in this set, so distinctBy, which keeps the first tool for
    // each name, lets a caller tool win over an engineer tool of the same name.
    val codingTools = tools + engineerTools
    val engineerAgentInfoList =
      listOf(
        EngineerAgentsProvider()
          .getCoderAgent(
            agentLoggerFactory = agentLoggerFactory,
            sessionId = sessionId,
            tools = codingTools.distinctBy { it.name }.toSet(),
            agentTools = setOf(appIconAgentTool),
          ),
        EngineerAgentsProvider()
          .getCriticAgent(
            agentLoggerFactory = agentLoggerFactory,
            sessionId = sessionId,
            tools = criticTools,
            agentTools = emptySet(),
          ),
      )
    // Each provider result is exposed to the manager under its own name and description, so the
    // manager can call the coder and critic like tools.
    val llmAgentToolSet =
      engineerAgentInfoList
        .map { agentInfo ->
          LlmAgentTool(
            name = agentInfo.name,
            description = agentInfo.description,
            llmAgent = agentInfo.llmAgent,
          )
        }
        .toSet()
    val plannerAgent =
      createPlannerAgent(
        contextFilePaths = contextFilePaths,
      )
    val productDesignAgent =
      createProductDesignAgent(
        contextFilePaths = contextFilePaths,
      )

    val createNewPlanTool =
      CreateNewPlanTool(
        name = "${PLANNER_AGENT_PREFIX}_create_new_plan",
        description =
          "Creates and saves a structured plan for the given task using LLM, Also picks up next task to be assigned and executed.",
        plannerAgent = plannerAgent,
      )
    return setOf(
        createNewPlanTool,
        ProductDesignTool(
          name = "product_design_agent",
          description = "Create Project Brief using LLM",
          productDesignAgent = productDesignAgent,
        ),
      )
      .plus(llmAgentToolSet)
  }

  /**
   * This is called at the start of every flow collection, so each run gets a fresh
   * PermissionChecker for the context's project.
   */
  @VisibleForTesting
  fun initializeContext(context: InvocationContext): InvocationContext {
    return context.withPermissions(getPregrantedPermissions(context.project))
  }

  override suspend fun run(
    context: InvocationContext,
    prompt: Prompt,
  ): Flow<Content> {

    // The flow is cold: nothing, including agent setup, runs until a collector starts, and each
    // new collection repeats these steps.
    return flow {
      val updatedContext = initializeContext(context)
      val essentialAgentRetryConfig =
        defaultRetryConfig +
          mapOf(
            Status.RESOURCE_EXHAUSTED to RetryConfig(5),
            Status.UNAVAILABLE to RetryConfig(5),
            Status.UNKNOWN to RetryConfig(5),
          )
      // Initialize the agents on the first run, or again after close()
      if (managerAgent == null) {
        initializeAgents(updatedContext)
        npalogger.debug("started all agents", "")
      }
      // When the context yields an image prompt builder, it is appended to the user's prompt;
      // otherwise the prompt is used unchanged.
      val userPrompt: Prompt =
        buildPromptWithImageBlobFromContext(updatedContext)?.let { imageInputPromptBuilder ->
          updatedContext.project.appendPrompt(prompt, imageInputPromptBuilder)
        } ?: prompt

      npalogger.debug("calling manager agent", formatAsPrettyString(userPrompt.messages))
      try {
        // Every item from the manager is re-emitted downstream in order, and collect here suspends
        // until the manager's flow completes.
        managerAgent!!
          .run(updatedContext, userPrompt)
          .onEach { emit(it) }
          .collect()
      } catch (ce: CancellationException) {
        // The exception is logged and rethrown so that cancellation still reaches the collector
        // instead of ending the flow normally.
        npalogger.debug("manager run cancelled (catch)", ce.message ?: "")
        throw ce
      } finally {
        // This runs whether the manager finished, failed or was cancelled.
        npalogger.debug("finished manager agent run", "")
      }
    }
  }

  /**
   * close does nothing if run never initialized a session; otherwise the next run builds all
   * agents again under a new session.
   */
  fun close() {
    if (::sessionId.isInitialized) {
      agentLoggerFactory.endSession(sessionId)
      // We need to call initializeAgents before run, flags to indicate the need to re-init
      managerAgent = null
    }
  }

  /**
   * The check only tests that a key is present, and it is read from the GeminiApiKeyService
   * singleton each time it is called.
   */
  private fun isGenerateImageToolV1Available(): Boolean {
    return GeminiApiKeyService.getInstance().geminiApiKey != null
  }
}
