package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.studiobot.datamodel.tools.Response
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Builds a review from the parts the model sends, telling [callbacks] of each change. */
class CodeReviewBuilder(private val callbacks: Callbacks) {
  /** Hears of the review as it grows. */
  interface Callbacks {
    /** The review is now [data]; the themes titled [inProgressThemes] are not complete yet. */
    fun onUpdate(data: ChangeReviewData, inProgressThemes: Set<String>)

    fun onProgress(progress: ReviewGenerationProgress)
  }

  @Volatile private var summary: String? = null
  private val suggestionCount = AtomicInteger()

  /** The step the generation is at. */
  var progress: ReviewGenerationProgress = ReviewGenerationProgress.NOT_STARTED
    set(value) {
      field = value
      callbacks.onProgress(value)
    }

  /** The themes, in the order the model listed them. */
  val themeBuilders: MutableList<ThemeBuilder> = CopyOnWriteArrayList()

  /** Takes the summary of the review. */
  val summaryDataReceiver: StructuredReviewToolReceiver =
    object : StructuredReviewToolReceiver {
      override fun addText(text: String): Response {
        summary = text
        update()
        return Response.success("Summary recorded.")
      }
    }

  /** Takes the themes of the review. */
  val themeDataReceiver: StructuredReviewToolReceiver =
    object : StructuredReviewToolReceiver {
      override fun addTheme(title: String, importance: ChangeReviewData.Importance): Response {
        themeBuilders +=
          ThemeBuilder(title, importance, { "S${suggestionCount.incrementAndGet()}" }, ::update)
        update()
        return Response.success("Theme \"$title\" recorded.")
      }
    }

  fun hasSummary(): Boolean = summary != null

  fun hasThemes(): Boolean = themeBuilders.isNotEmpty()

  private fun update() =
    callbacks.onUpdate(
      ChangeReviewData(summary, themeBuilders.map { it.build() }),
      themeBuilders.filterNot { it.isComplete }.map { it.title }.toSet(),
    )
}
