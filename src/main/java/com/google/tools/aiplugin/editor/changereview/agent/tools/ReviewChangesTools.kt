/*
 * Defines the four REVIEW_CHANGES tools the review agent calls and registers them as one tool set.
 * Each handler goes through reviewHandler, which labels the step, finds the StructuredGeneration
 * of the calling conversation, and forwards the call to that generation's current dataReceiver.
 * Whether a call is accepted therefore depends on the receiver: the StructuredReviewToolReceiver
 * defaults answer with an error naming the tool. The diff and theme tools also mark chunks covered
 * on the generation's StructuredDiffCoverage, but only after the receiver reports success.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.harness.StructuredGeneration
import com.google.tools.aiplugin.editor.changereview.harness.StructuredGenerationService
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import kotlinx.serialization.Serializable

/** Offers the tools through which the review agent writes its review. */
class ChangeReviewToolsProvider : AbstractToolsProvider() {
  init {
    // A tool class not listed here is not registered by this provider.
    register(
      ToolSetId.REVIEW_CHANGES,
      GenerateReviewTextTool::class,
      GenerateReviewDiffTool::class,
      GenerateReviewSuggestionTool::class,
      StructuredThemeTool::class,
    )
  }
}

@ToolDescription(
  summary = "Adds a piece of Markdown text to the review: the summary or a theme's explanation."
)
/**
 * The effect depends on the receiver. The summary receiver stores the text as the review summary,
 * and a theme's receiver appends a text element.
 */
class GenerateReviewTextTool : Tool<ReviewTextArgs> {
  override val name: String = NAME

  override fun createHandler(context: ToolContext, args: ReviewTextArgs): ToolHandler =
    reviewHandler(context, args, "Writing the review") { receiver, _ ->
      receiver.addText(args.text)
    }

  companion object {
    /**
     * StructuredReviewToolReceiver puts this name into its wrong-turn error, so renaming it
     * changes that message too.
     */
    const val NAME = "generate_review_text"
  }
}

@ToolDescription(summary = "Adds a chunk of the diff, by its id such as C3, to the current theme.")
class GenerateReviewDiffTool : Tool<ReviewDiffArgs> {
  override val name: String = NAME

  /**
   * An unknown id is answered with an error before the receiver is asked, and coverage is left as
   * is. For example, C3 when only C1 and C2 exist gives "There is no chunk C3.".
   */
  override fun createHandler(context: ToolContext, args: ReviewDiffArgs): ToolHandler =
    reviewHandler(context, args, "Adding chunk ${args.chunk_id}") { receiver, generation ->
      val chunk =
        generation.diffCoverage.chunk(args.chunk_id)
          ?: return@reviewHandler Response.error("There is no chunk ${args.chunk_id}.")
      // Coverage is recorded only on success, so a chunk rejected in the wrong turn stays
      // uncovered.
      receiver.addDiff(chunk).also { if (it.isSuccess) generation.diffCoverage.cover(chunk.id) }
    }

  companion object {
    const val NAME = "generate_review_diff"
  }
}

@ToolDescription(
  summary = "Adds a fix suggestion to the current theme: the problem and a prompt for fixing it."
)
class GenerateReviewSuggestionTool : Tool<ReviewSuggestionArgs> {
  override val name: String = NAME

  override fun createHandler(context: ToolContext, args: ReviewSuggestionArgs): ToolHandler =
    reviewHandler(context, args, "Adding a fix suggestion") { receiver, _ ->
      receiver.addSuggestion(args.description, args.fix_prompt)
    }

  companion object {
    const val NAME = "generate_review_suggestion"
  }
}

@ToolDescription(
  summary = "Adds a theme to the review: its title, its importance and the chunks it covers."
)
class StructuredThemeTool : Tool<StructuredThemeArgs> {
  override val name: String = NAME

  /**
   * The listed ids are covered without checking that they exist. An unknown id only sits in the
   * covered set, because uncovered() filters the real chunks.
   */
  override fun createHandler(context: ToolContext, args: StructuredThemeArgs): ToolHandler =
    reviewHandler(context, args, "Adding the theme \"${args.title}\"") { receiver, generation ->
      receiver.addTheme(args.title, args.importance).also { response ->
        if (response.isSuccess) args.chunk_ids.forEach(generation.diffCoverage::cover)
      }
    }

  companion object {
    const val NAME = "structured_theme"
  }
}

@Serializable data class ReviewTextArgs(@ToolArgument("The text, in Markdown.") val text: String)

@Serializable
data class ReviewDiffArgs(@ToolArgument("The id of the chunk, e.g. C3.") val chunk_id: String)

@Serializable
data class ReviewSuggestionArgs(
  @ToolArgument("What is wrong, in one or two sentences.") val description: String,
  @ToolArgument("The instructions an agent follows to fix it.") val fix_prompt: String,
)

/**
 * chunk_ids defaults to empty so a call may omit it. importance decodes only from the enum names
 * HIGH, MEDIUM and LOW.
 */
@Serializable
data class StructuredThemeArgs(
  @ToolArgument("The title of the theme, fewer than 6 words.") val title: String,
  @ToolArgument("HIGH, MEDIUM or LOW.") val importance: ChangeReviewData.Importance,
  @ToolArgument("The ids of the chunks the theme covers.")
  val chunk_ids: List<String> = emptyList(),
)

/**
 * A handler that hands the call to the receiver of the current step of the generation the calling
 * conversation runs.
 */
private fun <Args> reviewHandler(
  context: ToolContext,
  args: Args,
  text: String,
  respond: (StructuredReviewToolReceiver, StructuredGeneration) -> Response,
): ToolHandler =
  object : ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // The payload is set first, so the step shows its text and icon even when the call ends in
      // an error.
      step.updatePayload(SimplePayload(args, ToolIconEnum.EDIT, text))
      // Only an InvocationContext carries the conversation id. Any other context, or a
      // conversation with no generation running in StructuredGenerationService, leads to the error
      // below.
      val generation =
        (context as? InvocationContext)?.let {
          StructuredGenerationService.getInstance().findGeneration(it.conversationId)
        }
      // A generation without a current receiver gives the same error as having no generation at
      // all.
      val receiver = generation?.dataReceiver
      step.response =
        if (generation == null || receiver == null)
          Response.error("No change review is being written.")
        else respond(receiver, generation)
    }
  }
