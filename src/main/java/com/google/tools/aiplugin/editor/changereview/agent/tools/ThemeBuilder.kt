/*
 * Collects one theme's elements as the model sends them. It calls onChange after each addition and
 * after markComplete, so the owner can rebuild the whole review. CodeReviewBuilder passes a
 * suggestion-id supplier backed by one counter shared by all its themes, and its own update as
 * onChange. Only text, diff and suggestion go through dataReceiver; addTheme falls to the
 * interface's wrong-tool error. build returns a copy of the list as it stands.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.studiobot.datamodel.tools.Response
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage
import java.util.concurrent.CopyOnWriteArrayList

/** Collects the elements of one theme of a review. */
class ThemeBuilder(
  val title: String,
  val importance: ChangeReviewData.Importance,
  private val nextSuggestionId: () -> String,
  private val onChange: () -> Unit,
) {
  /**
   * A copy-on-write list lets build and the has checks iterate a snapshot while tool calls append.
   */
  private val elements = CopyOnWriteArrayList<ChangeReviewData.ThemeElement>()

  /** Whether all elements of the theme are in. */
  @Volatile
  var isComplete: Boolean = false
    /**
     * Only markComplete sets the flag, and nothing resets it.
     */
    private set

  /** Takes this theme's text, diff and suggestion elements. */
  val dataReceiver: StructuredReviewToolReceiver =
    object : StructuredReviewToolReceiver {
      override fun addText(text: String) = add(ChangeReviewData.ThemeTextElement(text))

      override fun addDiff(chunk: StructuredDiffCoverage.Chunk) =
        add(ChangeReviewData.ThemeDiffElement(chunk))

      // The id is drawn when the suggestion arrives, so ids follow arrival order across themes.
      // For example, S1 in the first theme, then S2 and S3 in the second.
      override fun addSuggestion(description: String, fixPrompt: String) =
        add(
          ChangeReviewData.ThemeSnippetSuggestionElement(nextSuggestionId(), description, fixPrompt)
        )
    }

  /**
   * Every element is accepted, duplicates included, and the reply always reports success.
   */
  private fun add(element: ChangeReviewData.ThemeElement): Response {
    elements += element
    onChange()
    return Response.success("Added to the theme \"$title\".")
  }

  /**
   * The flag is set before onChange, so the rebuilt review no longer lists this theme as in
   * progress.
   */
  fun markComplete() {
    isComplete = true
    onChange()
  }

  fun hasElements(): Boolean = elements.isNotEmpty()

  fun hasTextElements(): Boolean = elements.any { it is ChangeReviewData.ThemeTextElement }

  fun hasCodeElements(): Boolean = elements.any { it is ChangeReviewData.ThemeDiffElement }

  /** The theme as collected so far. */
  fun build(): ChangeReviewData.Theme = ChangeReviewData.Theme(title, importance, elements.toList())
}
