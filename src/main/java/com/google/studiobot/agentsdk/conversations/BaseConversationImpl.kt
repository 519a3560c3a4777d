/*
 * Sets up an agent conversation. It builds the tool-call processor once, then seeds the trajectory
 * with a system prompt step, a function-declaration step when tools exist, and a warning log step
 * when skills are found in the '.skills' folder. Subclasses supply the project, trajectory,
 * environment and event dispatcher. Initialization must set up the processor before the
 * trajectory, because the function step reads the processor's tool list. Tool and skill loading
 * each report paired started and finished events through dispatch, and later calls such as clear,
 * rollback and insertCurrentTime act on the same trajectory.
 */
package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting

import com.google.aiplugin.mcp.tools.toToolFunction
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.resolveTools
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.conversations.planning.prompts.PLANNING_MODE_SYSTEM_PROMPT
import com.google.studiobot.agentsdk.conversations.planning.prompts.artifactsSystemPrompt
import com.google.studiobot.agentsdk.conversations.planning.prompts.planningModeArtifactsSystemPrompt
import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.impl.tools.McpToolWrapper
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.prompt.SystemPromptBuilder
import com.google.studiobot.agentsdk.skills.SkillsPrompt
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.getToolSet
import com.google.studiobot.agentsdk.tools.toPromptFunction
import com.google.studiobot.agentsdk.trajectory.BasicContextStepImpl
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.SystemStepImpl
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.skills.SkillFolder
import com.intellij.openapi.project.Project

import java.time.OffsetDateTime
import java.time.ZoneId

import kotlinx.datetime.Clock

/**
 * A general base implementation class for conversations.
 *
 * Subclasses provide the [project], the trajectory and the [AgentEnvironment] the agent runs in.
 * - [agentConfiguration]: The configuration for the agent.
 */
abstract class BaseConversationImpl (
  internal val agentConfiguration: AgentConfiguration,
  initialState: ConversationState?,
  protected val clock: Clock = Clock.System,
) {
  /**
   * Assigned only in initializeToolProcessor. initializeTrajectory reads it, so calling that
   * method first throws UninitializedPropertyAccessException.
   */
  protected lateinit var toolCallProcessor: ToolCallProcessorImpl

  /**
   * Created eagerly, with one tracker per conversation instance; tests reach it through
   * docTrackerForTest.
   */
  protected val documentTracker: AgentDocumentTrackerImpl = AgentDocumentTrackerImpl()
  @VisibleForTesting
  internal val docTrackerForTest: AgentDocumentTracker
    get() = documentTracker

  internal abstract val project: Project

  /** Returns true if this is a subagent. */
  protected abstract fun isSubAgent(): Boolean

  protected abstract fun getAgentEnvironment(): AgentEnvironment

  /**
   * Also handed to the tool-call processor as its eventDispatcher, so tool events and lifecycle
   * events arrive through this same method.
   */
  abstract fun dispatch(event: ConversationEvent)

  internal abstract fun getTrajectory(): MutableTrajectory

  /**
   * The order is required: initializeTrajectory reads toolCallProcessor.toolList to decide whether
   * to add a function step.
   */
  protected suspend fun initialize() {
    initializeToolProcessor()
    initializeTrajectory()
  }

  private fun initializeToolProcessor() {
    // A second initialize keeps the existing processor and dispatches no further loading events.
    if (!this::toolCallProcessor.isInitialized) {
      dispatch(ConversationEvent.ToolLoadingStarted(getTrajectory().id))
      toolCallProcessor =
        ToolCallProcessorImpl.createFrom(
          agentConfiguration = agentConfiguration,
          isSubAgent = isSubAgent(),
          project = project,
          toolsProviders = getAgentEnvironment().toolsProviders,
          eventDispatcher = ::dispatch,
          clock = clock,
        )
      // The finished event carries the names of the loaded tools, in the processor's list order.
      dispatch(
        ConversationEvent.ToolLoadingFinished(
          getTrajectory().id,
          toolCallProcessor.toolList.map { it.name },
        )
      )
    }
  }

  /**
   * Initialize the trajectory with the system prompt and the tool functions. Does nothing if the
   * trajectory already contains a system step.
   */
  @VisibleForTesting
  internal suspend fun initializeTrajectory() {
    // Don't reinitialize the trajectory
    if (getTrajectory().steps.firstOrNull { it is SystemStep } != null) {
      // Because of this early return, changes made to the environment after the first system step
      // exists are not reflected in the prompt.
      return
    }
    // Read once and shared by the user prompt section providers and the AGENTS.md providers, so
    // both see the same file.
    val currentEditorFile = getAgentEnvironment().getCurrentEditorFile()
    val promptBuilder = SystemPromptBuilder(getAgentEnvironment().defaultPromptSections)
    val userPromptProviderSection =
      getAgentEnvironment()
        .userPromptSectionProviders
        .flatMap { it.getUserPromptSections(project, currentEditorFile) }

    // The op maps are collected in a fixed order: the configuration's own operations first, then
    // the sub-agent append, then the planning append.
    val finalSectionOps = buildList {
      add(agentConfiguration.promptSectionOperations)
      if (isSubAgent()) {
        add(
          mapOf(
            PromptSectionType.SYSTEM_INSTRUCTIONS to
              PromptSectionOp.Append(
                PromptSectionType.SYSTEM_INSTRUCTIONS,
                """## Sub Agent Handling
* You are a sub-agent running a task requested from another agent. You **MUST** complete the task and return a result.
* **Exiting the sub-agent**:  You **MUST** use the 'hand_off' tool to return the result. Failure to do so will result in a FAILURE with the parent agent NOT RECEIVING the result of this agent.""",
              )
          )
        )
      }

      // The artifact directory depends on the project and the trajectory id, and the three
      // planning texts are joined with blank lines between them.
      if (agentConfiguration.enablePlanningMode) {
        val artifactDir = ArtifactDirectory.getArtifactDirectoryPath(project, getTrajectory().id)
        val content =
          listOf(
              artifactsSystemPrompt(artifactDir),
              PLANNING_MODE_SYSTEM_PROMPT,
              planningModeArtifactsSystemPrompt(artifactDir),
            )
            .joinToString("\n\n")
        add(
          mapOf(
            PromptSectionType.SYSTEM_INSTRUCTIONS to
              PromptSectionOp.Append(PromptSectionType.SYSTEM_INSTRUCTIONS, content)
          )
        )
      }
    }
    // The finished event carries the loaded skill list, and that same list feeds both the prompt
    // and the deprecation warning below.
    dispatch(ConversationEvent.SkillLoadingStarted(getTrajectory().id))
    val skillRegistry = getAgentEnvironment().skillRegistry
    val skills = skillRegistry.getSkills()
    val skillContent = SkillsPrompt.getSystemMessagePrompt(skills)
    dispatch(ConversationEvent.SkillLoadingFinished(getTrajectory().id, skills))

    val projectStructureContexts =
      getAgentEnvironment()
        .projectStructureContextProviders
        .mapNotNull { it.getProjectStructureContext(project) }

    // Empty strings are dropped, and an empty join becomes null rather than "". For example, "a",
    // "" and a context with no info give "a", while no contexts at all give null.
    val programStructureInfo =
      projectStructureContexts
        .mapNotNull { it.structureInfo }
        .filter { it.isNotEmpty() }
        .joinToString("\n\n")
        .takeIf { it.isNotEmpty() }

    // Built the same way as programStructureInfo, but from each context's systemInstructions.
    val systemInstructionsContent =
      projectStructureContexts
        .mapNotNull { it.systemInstructions }
        .filter { it.isNotEmpty() }
        .joinToString("\n\n")
        .takeIf { it.isNotEmpty() }

    val userInstructions =
      getAgentEnvironment().agentsMdFileProviders.flatMap {
        it.getAgentsMdFiles(project, currentEditorFile).entries
      }
    // distinctBy keeps only the first entry for each location when several providers report the
    // same key. Each remaining entry becomes a "## Location: key" heading followed by its content,
    // and no entries at all yields null.
    val formattedUserInstructions =
      userInstructions
        .distinctBy { it.key }
        .joinToString("\n\n") { "## Location: ${it.key}\n${it.value}" }
        .takeIf { it.isNotEmpty() }

    // Each resolved entry that getToolSet cannot match returns null and is dropped from the list.
    val enabledToolSets =
      resolveTools(agentConfiguration).mapNotNull {
        getToolSet(getAgentEnvironment().toolsProviders, project, it)
      }

    val promptContent =
      promptBuilder.buildPrompt(
        userPromptSectionProviderSection = userPromptProviderSection,
        sectionOps = finalSectionOps,
        projectStructureContext = programStructureInfo,
        projectSystemInstructions = systemInstructionsContent,
        skillsContext = skillContent,
        userInstructions = formattedUserInstructions,
        toolSets = enabledToolSets,
      )

    // The system step always comes first; the function step follows only when the processor has at
    // least one tool.
    getTrajectory().addStep(SystemStepImpl(getTrajectory().newStepId(), promptContent))
    if (toolCallProcessor.toolList.isNotEmpty()) {
      getTrajectory()
        .addStep(FunctionStepImpl(getTrajectory().newStepId(), toPromptFunctions(toolCallProcessor.toolList)))
    }

    // Show a warning to the user for skills found in the (deprecated) `.skills` folder
    val skillsInOldLoc = skills.filter { it.source?.folder == SkillFolder.DOT_SKILLS }
    // The warning lists the skill names separated by ", " and is added after the system and
    // function steps.
    if (skillsInOldLoc.isNotEmpty()) {
      getTrajectory().addStep(
        UserLogStepImpl(
          id = getTrajectory().newStepId(),
          text =
            """
          The following skills were found in a '.skills' folder: ${
              skillsInOldLoc.joinToString(", ") { it.frontmatter.name }
            }

          Discovery of skills in this folder ('.skills') is deprecated and will stop working in a future version of Android Studio.
          Move them to '.android-studio/skills' or '.agents/skills'.
          """
              .trimIndent(),
          severity = Severity.WARNING,
        )
      )
    }
  }

  /**
   * Helper to convert a list of [Tool]s to prompt functions, handling McpToolWrapper specially.
   */
  private fun toPromptFunctions(tools: Collection<Tool<*>>): List<ToolFunction> {
    // mapNotNull silently drops any tool whose conversion returns null. MCP wrappers are converted
    // from their underlying MCP tool and client instead of through toPromptFunction.
    return tools.mapNotNull { tool ->
      if (tool is McpToolWrapper) {
        toToolFunction(tool.mcpTool, tool.client)
      } else {
        tool.toPromptFunction()
      }
    }
  }

  /**
   * Delegates to the trajectory; the method is open so subclasses can add their own cleanup around
   * it.
   */
  open suspend fun clear() {
    getTrajectory().clear()
  }

  /**
   * The flag is passed straight to the trajectory, which decides which steps to remove.
   */
  open suspend fun rollback(removeLastUserQuery: Boolean) {
    getTrajectory().rollback(removeLastUserQuery)
  }

  /**
   * Inserts a BasicContextStep containing the current time in ISO 8601 format with the offset from
   * UTC.
   */
  protected fun insertCurrentTime() {
    // Uses the injected clock, so tests can fix the time that appears in the step.
    val now = clock.now()
    // Convert the kotlinx Instant to a java.time.Instant to format it with the system offset
    val instant =
      java.time.Instant.ofEpochSecond(
        /* epochSecond = */ now.epochSeconds,
        /* nanoAdjustment = */ now.nanosecondsOfSecond.toLong(),
      )
    // The offset comes from the JVM default zone. For example, epoch 0 gives "1970-01-01T00:00Z"
    // under UTC and "1970-01-01T02:00+02:00" under a +02:00 zone.
    val offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneId.systemDefault())
    val isoTime = offsetDateTime.toString() // Uses ISO 8601 automatically

    // Each call appends a new context step; earlier time steps are left in place.
    getTrajectory().addStep(
      BasicContextStepImpl(
        getTrajectory().newStepId(),
        "The current time in ISO 8601 format: $isoTime",
      )
    )
  }
}
