package com.google.tools.aiplugin.editor.changereview.harness

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.DetachedConversation
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.agent.AnalysisPrompt
import com.google.tools.aiplugin.editor.changereview.agent.GenerationPrompt
import com.google.tools.aiplugin.editor.changereview.agent.tools.CodeReviewBuilder
import com.google.tools.aiplugin.editor.changereview.agent.tools.StructuredReviewToolReceiver
import com.google.tools.aiplugin.editor.changereview.agent.tools.ThemeBuilder
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Orchestrates the multi-step process of AI-powered code review generation.
 *
 * The process is divided into three main stages, each managed by a private inner class:
 * 1. [AnalysisStep]: Performs a read-only, forensic analysis of the code changes to generate a
 *    detailed narrative.
 * 2. [GenerationStep]: Uses a separate agent instance to transform that narrative into a
 *    structured review in the [CodeReviewBuilder] via specific tool calls.
 * 3. [extractTheme]: An implementation detail of [GenerationStep] that is called per theme to
 *    buffer the per-theme data.
 */
class StructuredGeneration(
  private val project: Project,
  changes: List<FileChange>,
  private val coroutineScope: CoroutineScope,
  private val codeReviewBuilder: CodeReviewBuilder,
) {

  private inner class AnalysisStep {
    /**
     * Performs the initial forensic analysis of the code changes.
     * Returns the resultant forensic analysis.
     */
    suspend fun performInitialAnalysis(scope: CoroutineScope): String {
      codeReviewBuilder.progress = ReviewGenerationProgress.INITIAL_ANALYSIS
      // The analysis agent gets only lookup tools (read, grep, declaration, usage), no context
      // sources and no stateful workflow.
      val agentConfig = AgentConfigurations.customAgent(
        customSections = AnalysisPrompt.promptProvider,
        toolIds = setOf(ToolSetId.READ_FILE, ToolSetId.GREP, ToolSetId.FIND_DECLARATION, ToolSetId.FIND_USAGE),
        allowedContextSources = listOf(),
        enableStatefulWorkflow = false
      )
      // Create a new detached conversation for the initial analysis.
      return ConversationManager.getInstance(project).createDetachedConversation(
        agentConfig = agentConfig,
        parentCoroutineScope = scope
      ).use { summaryConversation ->
        // Store the conversation ID.
        id = summaryConversation.id

        // Uses the model chosen in settings if it can be found, then the first listed model, and
        // fails only when neither exists.
        val selectedModelId = StudioBotAppSettings.getInstance().chatModelId.value
        val modelApi =
          (selectedModelId?.let { ModelApiProvider.findModel(it) } ?: ModelApiProvider.getModels().firstOrNull())
            ?: error("No models available")
        summaryConversation.configureWith(modelApi, RunConfig(), GenerationConfig.defaultForAgent())
        val prompt = listOf(
          "# Changes",
          "Please analyze the following changes:",
          diff
        ).joinToString("\n")
        // The reminder is prepended to the full original prompt, so the changes are resent on
        // every retry.
        val fallbackPrompt = "You did not analyze the changes and produce a valid analysis. Please do so for the following:\n\n" + prompt
        var promptToUse = prompt
        var summary: String? = null
        var tries: Int = 0
        // Up to MAX_RETRIES (5) submissions. Every try after the first resends the changes with
        // fallbackPrompt's reminder in front. A failed try waits 2 s, including the last one, so
        // five failures add about 10 s of delay before the throw.
        while (summary == null && tries < MAX_RETRIES) {
          submitAndWait(summaryConversation, promptToUse)
          // Reads the text of the newest model response in the whole trajectory. Retries reuse the
          // same conversation, so earlier turns stay in it. Null means no model response step
          // exists or its text is null.
          summary = summaryConversation.state.value.trajectory.steps.filterIsInstance<ModelResponseStep>().lastOrNull()?.text
          if (summary == null) {
            delay(2L.toDuration(DurationUnit.SECONDS))
            promptToUse = fallbackPrompt
            tries++
          }
        }
        // The progress state must be set before throwing, because the generation step never runs
        // after this. CancellationException is what kotlinx.coroutines treats as cancellation
        // rather than failure.
        summary ?: let {
          codeReviewBuilder.progress = ReviewGenerationProgress.COMPLETE_WITH_ERROR
          throw CancellationException("Could not generate an analysis after retries.")
        }
      }
    }
  }

  /**
   * Built once at construction. diff is the chunk listing sent both in the analysis prompt and in
   * the second priming turn.
   */
  internal val diffCoverage = StructuredDiffCoverage(changes)
  internal val diff = diffCoverage.listChunks()

  /**
   * Before submitting its prompt, each step points this at the receiver that should collect that
   * step's output: the summary, the theme list, or one theme.
   */
  internal var dataReceiver: StructuredReviewToolReceiver? = null

  // ID of the active detached conversation.
  @Volatile
  internal var id: String? = null

  /**
   * GenerationStep declares its own MAX_RETRIES, so changing this value affects only the analysis
   * step.
   */
  private val MAX_RETRIES = 5

  /**
   * The analysis step reports progress to the constructor's builder. The generation step uses this
   * parameter instead.
   */
  suspend fun generateReviewReport(codeReviewBuilder: CodeReviewBuilder) {
    // Perform initial analysis of the code changes.
    val summary = AnalysisStep().performInitialAnalysis(coroutineScope)
    // Feed the summary into the generation step to produce structured outputs.
    val generationStep = GenerationStep()
    generationStep.generateReviewReport(summary, coroutineScope, codeReviewBuilder)
  }

  private inner class GenerationStep {
    /**
     * This shadows the outer MAX_RETRIES and applies to the summary, theme, and per-theme retry
     * loops.
     */
    private val MAX_RETRIES = 5

    /**
     * Generates the structured review from the initial analysis.
     * @param analysis The blob of related source code and natural language explanation describing it generated
     * by [AnalysisStep.performInitialAnalysis].
     * @param scope A scope to execute coroutines with.
     */
    suspend fun generateReviewReport(analysis: String, scope: CoroutineScope, codeReviewBuilder: CodeReviewBuilder) {
      codeReviewBuilder.progress = ReviewGenerationProgress.GENERATING_SUMMARY

      // REVIEW_CHANGES is the only tool set. The prompts below name tools such as
      // `generate_review_text` and `structured_theme`.
      val agentConfig = AgentConfigurations.customAgent(
        customSections = GenerationPrompt.promptProvider,
        toolIds = setOf(ToolSetId.REVIEW_CHANGES),
        allowedContextSources = listOf(),
        enableStatefulWorkflow = false
      )

      ConversationManager.getInstance(project).createDetachedConversation(
        agentConfig = agentConfig,
        parentCoroutineScope = scope
      ).use { agentConversation ->
        // Store the conversation ID.
        id = agentConversation.id

        // Like the analysis step, this uses the model chosen in settings if it can be found, then
        // the first listed model.
        val selectedModelId = StudioBotAppSettings.getInstance().chatModelId.value
        val modelApi =
          (selectedModelId?.let { ModelApiProvider.findModel(it) } ?: ModelApiProvider.getModels().firstOrNull())
            ?: error("No models available")
        agentConversation.configureWith(modelApi, RunConfig(), GenerationConfig.defaultForAgent())
        // Feed the analysis and diffs into the agent's context.
        primeFromInitialAnalysis(agentConversation, analysis)
        // Order matters. All turns share one conversation, so the summary, the themes, and each
        // theme's details rely on the analysis and diff already being in context.
        extractSummary(agentConversation, codeReviewBuilder)

        codeReviewBuilder.progress = ReviewGenerationProgress.GENERATING_THEMES
        extractThemes(agentConversation, codeReviewBuilder)

        // Extract theme details one at a time.
        codeReviewBuilder.themeBuilders.forEach { themeBuilder ->
          codeReviewBuilder.progress = ReviewGenerationProgress.GENERATING_THEME
          extractTheme(agentConversation, themeBuilder)
          // A theme is marked complete even if the retries in extractTheme ran out with elements
          // still missing.
          themeBuilder.markComplete()
        }
      }
      // This is set after the conversation is closed, and only if no step threw.
      codeReviewBuilder.progress = ReviewGenerationProgress.COMPLETE
    }

    /**
     * Feeds the analysis into the agent's context.
     * @param agentConversation The conversation with the agent.
     * @param analysis The blob of related source code and natural language explanation describing it generated
     * by [AnalysisStep.performInitialAnalysis].
     */
    private suspend fun primeFromInitialAnalysis(agentConversation: DetachedConversation, analysis: String) {
      // These priming turns run before extractSummary assigns dataReceiver. They tell the model
      // not to call tools, so nothing is collected while context is loaded.
      val firstPrompt = listOf(
        "You will be provided an analysis of code from another agent similar to you.",
        "The code will be provided in a followup turn.",
        "For this turn:",
        "  * Do NOT respond to this message.",
        "  * IMPORTANT: Do NOT use/call any tools, even if they are available. This is not the correct time to call tools",
        "  * ONLY read the analysis itself for your own context.\n",
        "The analysis is:",
        analysis
      ).joinToString(separator = "\n")
      submitAndWait(agentConversation, firstPrompt)

      // Feed the diff chunks into the agent context.
      val secondPrompt = listOf(
        "For this turn:",
        "  * Do NOT respond to this message.",
        "  * IMPORTANT: Do NOT use/call any tools, even if they are available. This is not the correct time to call tools",
        "  * ONLY read the diff itself for your own context.",
        "  * Do NOT do any analysis of the code - rely solely on the analysis provided in the previous turn.",
        "The code is:",
        diff,
        "\n\nREMEMBER: DO NOT CALL ANY TOOLS IN THIS CONVERSATION TURN. JUST ACKNOWLEDGE YOU HAVE RECEIVED THE CHANGES AND STOP."
      ).joinToString("\n")
      submitAndWait(agentConversation, secondPrompt)
    }

    /**
     * Generates the summary for the overall review.
     * @param agentConversation A [DetachedConversation] with the agent.
     * @param codeReviewBuilder The [CodeReviewBuilder] instance.
     */
    private suspend fun extractSummary(agentConversation: DetachedConversation, codeReviewBuilder: CodeReviewBuilder) {
      val summaryPrompt = "Use ONLY the tool `generate_review_text` to provide a concise, short summary of the purpose of the code change.\n" +
                                "Call the tool ONLY ONCE. DO NOT call any other tool. STOP IMMEDIATELY AFTER YOU CALL THE `generate_review_text` TOOL."
      dataReceiver = codeReviewBuilder.summaryDataReceiver

      submitAndWait(agentConversation, summaryPrompt)
      // At most one initial submission plus five reminders. There is no check after the last
      // reminder, and no error is raised if a summary never appears.
      for (tries in 0 until MAX_RETRIES) {
        if (codeReviewBuilder.hasSummary()) break
        submitAndWait(agentConversation, "You have not generated a summary. Please use `generate_review_text` to provide a summary.")
      }
    }

    /**
     * Generates the themes for the overall review.
     * @param agentConversation A [DetachedConversation] with the agent.
     * @param codeReviewBuilder The [CodeReviewBuilder] instance.
     */
    private suspend fun extractThemes(agentConversation: DetachedConversation, codeReviewBuilder: CodeReviewBuilder) {
      val themePrompt =
        "Please enumerate all the themes/ideas in this change, in order of descending importance (significant pure code formatting/movement changes should be left until the last).\n" +
        "Each theme should include a single title sentence describing the one theme, and should be less than 6 words.\n" +
        "It is preferable to explain the theme's core idea prior to adding diffs.\n" +
        "Details of the theme's analysis will be prompted in a future turn, so do not include them for now.\n" +
        "You must use ONLY the tool `structured_theme` to iteratively add the themes one by one.\n" +
        "Do NOT use any other tool.\n" +
        "Remember, all chunks MUST be marked by the union of all chunks in all themes, so you should reason about which chunks to include here.\n" +
        "Do NOT call `generate_review_diff` nor `generate_review_text` here."
      dataReceiver = codeReviewBuilder.themeDataReceiver

      submitAndWait(agentConversation, themePrompt)
      for (tries in 0 until MAX_RETRIES) {
        if (codeReviewBuilder.hasThemes()) break
        submitAndWait(agentConversation, "You have not generated any themes. Please generate them using `structured_theme`.")
      }
    }

    /**
     * Extracts the details for a single theme.
     * @param agentConversation A [DetachedConversation] with the agent.
     * @param themeBuilder [ThemeBuilder] to extract the details of the theme.
     */
    private suspend fun extractTheme(agentConversation: DetachedConversation, themeBuilder: ThemeBuilder) {
      // Theme analysis.
      val themeDetailsPrompt = """
      Please construct the analysis for the theme with the title "${themeBuilder.title}" and importance "${themeBuilder.importance.name}".
      You must use the tool `generate_review_text`, `generate_review_diff`, and `generate_review_suggestion` to iteratively construct the analysis with text description, code diff chunks, and fix suggestions, respectively.
      Each tool may be called multiple times, and may be interleaved in any order that best expresses your analysis.
      The text and diff tools should be called at least once for each theme; each theme should be grounded in at least one code chunk, and there should also be at least one plain language explanation associated with it.
      Use `generate_review_suggestion` specifically when you want to provide AI-generated prompt instructions for fixing/modifying code that has problems/bugs/lint issues.
      Do NOT recite the code. By calling `generate_review_diff`, the data structure includes the indicated chunk in the final output. Do NOT waste tokens by reciting the code again.
      Remember, all chunks MUST be marked by the union of all chunks in all themes, so make sure chunks that belong to this theme is added here, as there is no revisiting of this theme.
    """.trimIndent()
      dataReceiver = themeBuilder.dataReceiver

      submitAndWait(agentConversation, themeDetailsPrompt)
      for (tries in 0 until MAX_RETRIES) {
        // The combined case is checked first so the reminder names both tools. Once text and code
        // elements both exist, the elvis breaks out of the loop.
        val missingElements = when {
          !themeBuilder.hasElements() -> "You have not generated any explanation or selected any diffs for the theme. Please use `generate_review_text` and `generate_review_diff` to add text and diff elements."
          !themeBuilder.hasTextElements() -> "You have not generated any explanation for the theme. Please use `generate_review_text` to add text elements."
          !themeBuilder.hasCodeElements() -> "You have not selected any diffs for the theme. Please use `generate_review_diff` to select diff elements."
          else -> null
        } ?: break
        submitAndWait(agentConversation, missingElements)
      }
    }
  }
}
