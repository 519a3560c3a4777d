/*
 * Turns the file changes held in a ChangeReviewState into a generated review and reports results
 * by writing them into that state rather than returning them. startAgent checks for empty input
 * and picks a model. It then splits the changes with the AI exclusion service and passes only the
 * allowed ones to StructuredGenerationService through a CodeReviewBuilder. The builder reports
 * back through ReviewBuilderCallbacks, which copies each update into the state and appends a theme
 * listing the excluded files when there are any.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.StudioBot
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.tools.aiplugin.editor.changereview.agent.tools.CodeReviewBuilder
import com.google.tools.aiplugin.editor.changereview.harness.StructuredGenerationService
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

/**
 * Generates a change review for the file changes of the supplied [ChangeReviewState], leaving out
 * files that are excluded from AI use.
 */
class ChangeReviewAgent(private val project: Project) {
  /**
   * Returns early in three cases: there are no changes, so the state gets NO_CHANGES_TO_REVIEW; no
   * model is available, so only a warning is logged and the state is left as it was; or every
   * change is excluded, so the state gets data listing the excluded files.
   */
  suspend fun startAgent(changeReviewState: ChangeReviewState) {
    if (changeReviewState.fileChanges.isEmpty()) {
      changeReviewState.changeReviewData = ChangeReviewData.NO_CHANGES_TO_REVIEW
      return
    }

    // The configured model id is tried first. If the id is null or is not found, the first listed
    // model is used, and an empty model list gives null.
    val model =
      StudioBotAppSettings.getInstance().chatModelId.value?.let { modelId ->
        ModelApiProvider.findModel(modelId) ?: ModelApiProvider.getModels().firstOrNull()
      } ?: ModelApiProvider.getModels().firstOrNull()

    if (model == null) {
      logger<ChangeReviewAgent>().warn("No model available for change review agent.")
      return
    }

    val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)
    // partition puts the changes the predicate marks as excluded into the first list. A change
    // with a virtual file is checked by that file, otherwise by its path; with three changes of
    // which one is excluded, excludedChanges holds one and allowedChanges two.
    val (excludedChanges, allowedChanges) =
      changeReviewState.fileChanges.partition { change ->
        change.virtualFile?.let { aiExcludeService.isFileExcluded(it) }
          ?: aiExcludeService.isFileExcluded(change.path)
      }

    if (allowedChanges.isEmpty()) {
      changeReviewState.changeReviewData =
          ChangeReviewData.buildAllChangesExcludedData(excludedChanges)
      return
    }

    val excludedTheme =
        if (excludedChanges.isNotEmpty()) {
          ChangeReviewData.buildExcludedChangesTheme(excludedChanges)
        } else {
          null
        }

    val callbacks = ReviewBuilderCallbacks(changeReviewState, excludedTheme)
    val builder = CodeReviewBuilder(callbacks)
    StructuredGenerationService.getInstance().generate(project, allowedChanges, builder)
  }

  /** Callbacks to update the state as the review is generated. */
  private class ReviewBuilderCallbacks(
    private val changeReviewState: ChangeReviewState,
    private val excludedTheme: ChangeReviewData.Theme?,
  ) : CodeReviewBuilder.Callbacks {
    /**
     * Each call replaces the state's data wholesale, so the excluded theme is appended to the end
     * of every incoming snapshot to keep it visible throughout generation.
     */
    override fun onUpdate(
      data: ChangeReviewData,
      inProgressThemes: Set<String>,
    ) {
      // Add excluded files theme to all updates
      val updatedData =
        if (excludedTheme != null) {
          data.copy(themes = data.themes + excludedTheme)
        } else {
          data
        }
      changeReviewState.changeReviewData = updatedData
      changeReviewState.inProgressThemes = inProgressThemes
    }

    override fun onProgress(progress: ReviewGenerationProgress) {
      changeReviewState.generationProgress = progress
    }
  }

}
