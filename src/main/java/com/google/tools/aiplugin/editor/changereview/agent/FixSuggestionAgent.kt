/*
 * Applies a batch of review suggestions one at a time through an agent conversation that can read,
 * search and write files. runAgent picks a model, then creates and configures one conversation
 * that is shared by all suggestions. It sends each suggestion's fix prompt in order and waits for
 * it to finish before sending the next. Progress is recorded per suggestion id in the shared
 * ChangeReviewState as QUEUED, IN_PROGRESS, then COMPLETED or FAILED, and cancelling returns
 * unfinished suggestions to SELECTED. Balloons report a missing model, each failure, the number
 * applied, or the number applied before cancelling.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.harness.submitAndWait
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.wm.ToolWindowManager
import java.util.concurrent.CancellationException

class FixSuggestionAgent(
  val project: Project,
  val state: ChangeReviewState,
  val suggestions: List<ChangeReviewData.ThemeSnippetSuggestionElement>,
) {
  private val persona =
    """
    You are an expert software engineer focused on fixing bugs and modifying code based on instructions.
    Your goal is to apply the requested changes to the codebase.""".trimIndent()

  private val systemInstructions =
    """
    # Goal
    You will be provided with instructions on what to fix or modify in the code.
    You should use the available tools to read the relevant files and apply the fixes.""".trimIndent()

  private val promptProvider =
    PromptSectionOperationBuilder.build {
      replace(PromptSectionType.PERSONA, persona)
      replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemInstructions)

      remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
      remove(PromptSectionType.SKILLS)
      remove(PromptSectionType.PROJECT_STRUCTURE)
    }

  /**
   * Limits the agent to five tools, with no skills and no sub-agents; the prompt map above follows
   * the same replace-and-remove pattern as AnalysisPrompt.
   */
  private val agentConfiguration =
    AgentConfigurations.customAgent(
      customSections = promptProvider,
      toolIds =
        setOf(
          ToolSetId.READ_FILE,
          ToolSetId.WRITE_FILE,
          ToolSetId.GREP,
          ToolSetId.FIND_DECLARATION,
          ToolSetId.FIND_USAGE,
        ),
      skills = emptyList(),
      isUsingSubAgents = false,
    )

  suspend fun runAgent() {
    // Uses the model chosen in settings if it can be found, then the first listed model.
    val model =
      StudioBotAppSettings.getInstance().chatModelId.value?.let { ModelApiProvider.findModel(it) }
        ?: ModelApiProvider.getModels().firstOrNull()
    // Returns before any fix state is touched, so every suggestion keeps whatever state it had.
    if (model == null) {
      ToolWindowManager.getInstance(project)
        .notifyByBalloon(
          "StudioBot",
          MessageType.WARNING,
          ChangeReviewBundle.message("change.review.suggestions.fix.no.model"),
        )
      return
    }

    // Created once and reused, so each later fix prompt is sent into the same conversation after
    // the earlier ones.
    val conversation =
      ConversationManager.getInstance(project).createConversation(agentConfiguration)
    val runConfig = RunConfig()
    val generationConfig = GenerationConfig.defaultForAgent()
    conversation.configureWith(
      model = model,
      runConfig = runConfig,
      generationConfig = generationConfig,
    )

    // Initialize all to QUEUED
    suggestions.forEach { state.updateFixState(it.id, FixState.QUEUED) }

    // Counts only successful fixes; the value appears in both the success and the cancellation
    // messages.
    var completedCount = 0
    // Initialize queue with all suggestions
    val queue = suggestions.toMutableList()
    // Declared outside the try blocks so the cancellation handler can see which suggestion was
    // running and which ones were never started.
    var currentSuggestion: ChangeReviewData.ThemeSnippetSuggestionElement? = null

    try {
      while (queue.isNotEmpty()) {
        // The suggestion leaves the queue before it is processed, so after a cancellation it is
        // reachable only through currentSuggestion.
        currentSuggestion = queue.removeFirst()
        try {
          state.updateFixState(currentSuggestion.id, FixState.IN_PROGRESS)
          submitAndWait(conversation, currentSuggestion.fixPrompt)
          state.updateFixState(currentSuggestion.id, FixState.COMPLETED)
          completedCount++
        } catch (e: CancellationException) {
          throw e // Let the outer catch handle the rest of the queue
        } catch (e: Exception) {
          logger<FixSuggestionAgent>().error(e)
          state.updateFixState(currentSuggestion.id, FixState.FAILED)
          ToolWindowManager.getInstance(project)
            .notifyByBalloon(
              "StudioBot",
              MessageType.WARNING,
              ChangeReviewBundle.message("change.review.suggestions.fix.error"),
            )
        }
      }

      // If every suggestion failed, no summary balloon appears; only the per-failure warnings are
      // shown.
      if (completedCount > 0) {
        ToolWindowManager.getInstance(project)
          .notifyByBalloon(
            "StudioBot",
            MessageType.INFO,
            ChangeReviewBundle.message("change.review.suggestions.fix.applied", completedCount),
          )
      }
    } catch (e: CancellationException) {
      // Return the in-progress and queued items to SELECTED.
      currentSuggestion?.let { state.updateFixState(it.id, FixState.SELECTED) }
      // Suggestions that already reached COMPLETED or FAILED keep those states; only the
      // interrupted one and the never-started ones go back to SELECTED.
      queue.forEach { state.updateFixState(it.id, FixState.SELECTED) }

      val cancelMsg =
        ChangeReviewBundle.message(
          "change.review.suggestions.fix.user.cancelled",
          completedCount,
        )
      ToolWindowManager.getInstance(project).notifyByBalloon("StudioBot", MessageType.WARNING, cancelMsg)
      // Rethrown so the cancellation reaches the calling coroutine after the states are restored.
      throw e
    }
  }
}
