package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.studiobot.datamodel.tools.Response
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage

/**
 * Takes the parts of a review the model sends through the REVIEW_CHANGES tools. Each step of the
 * generation has its own receiver; a part the current step does not take gets an error telling the
 * model so.
 */
interface StructuredReviewToolReceiver {
  /** `generate_review_text`. */
  fun addText(text: String): Response = wrongTool(GenerateReviewTextTool.NAME)

  /** `generate_review_diff`. */
  fun addDiff(chunk: StructuredDiffCoverage.Chunk): Response =
    wrongTool(GenerateReviewDiffTool.NAME)

  /** `generate_review_suggestion`. */
  fun addSuggestion(description: String, fixPrompt: String): Response =
    wrongTool(GenerateReviewSuggestionTool.NAME)

  /** `structured_theme`. */
  fun addTheme(title: String, importance: ChangeReviewData.Importance): Response =
    wrongTool(StructuredThemeTool.NAME)
}

private fun wrongTool(name: String) =
  Response.error("Do not call `$name` in this turn. Follow the instructions of the last message.")
