package com.google.tools.aiplugin.editor.changereview.harness

import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.agent.tools.CodeReviewBuilder
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.coroutineScope

/** Runs the generations of change reviews and finds the one a review tool call belongs to. */
@Service(Service.Level.APP)
class StructuredGenerationService {
  private val generations = CopyOnWriteArrayList<StructuredGeneration>()

  /** Generates the review of [changes] into [builder]; a failure ends it with an error state. */
  suspend fun generate(project: Project, changes: List<FileChange>, builder: CodeReviewBuilder) =
    coroutineScope {
      val generation = StructuredGeneration(project, changes, this, builder)
      generations += generation
      try {
        generation.generateReviewReport(builder)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        logger<StructuredGenerationService>().warn("Change review failed", e)
        builder.progress = ReviewGenerationProgress.COMPLETE_WITH_ERROR
      } finally {
        generations -= generation
      }
    }

  /** The generation whose current conversation is [conversationId], or null. */
  fun findGeneration(conversationId: String): StructuredGeneration? =
    generations.firstOrNull { it.id == conversationId }

  companion object {
    fun getInstance(): StructuredGenerationService =
      ApplicationManager.getApplication().getService(StructuredGenerationService::class.java)
  }
}
