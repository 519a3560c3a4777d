/*
 * Builds the model request from a trajectory's execution steps. The system prompt and tool list
 * come from the last SystemStep and the last FunctionStepImpl, and the other steps become chat
 * messages. chatSteps first cuts the history at the last compression. toMessages then walks the
 * steps once, holding context text until the next user query or model response, and merging each
 * run of tool results into one message. Query text passes through every registered
 * UserQueryModifier before it is added.
 */
package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.trajectory.BasicContextStepImpl
import com.google.studiobot.agentsdk.trajectory.CompressionStep
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ToolResponse
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage

/** Turns a trajectory into the request for the model's next turn. */
object TrajectoryConverter {
  /**
   * The request for [trajectory]: the last system prompt and tool functions, and the chat of its
   * execution steps. Unless [TrajectoryConverterOptions.includeAllSummaries], the steps the last
   * compression summarized are replaced by its summary; otherwise every summary is kept in place.
   */
  fun convert(
    trajectory: Trajectory,
    generationConfig: GenerationConfig,
    options: TrajectoryConverterOptions = TrajectoryConverterOptions(),
  ): ModelRequest {
    val steps = trajectory.executionSteps
    // If there is no SystemStep, the prompt is empty; earlier system steps are ignored.
    val systemPrompt = steps.filterIsInstance<SystemStep>().lastOrNull()?.text.orEmpty()
    val tools = steps.filterIsInstance<FunctionStepImpl>().lastOrNull()?.functions.orEmpty()
    return ModelRequest(systemPrompt, tools, toMessages(chatSteps(steps, options), options), generationConfig)
  }

  /** The steps of the chat, cut at the last compression unless all summaries are kept. */
  private fun chatSteps(steps: List<Step>, options: TrajectoryConverterOptions): List<Step> {
    val lastSummary = steps.indexOfLast { it is CompressionStep }
    if (options.includeAllSummaries || lastSummary < 0) return steps
    // For a compression at index 10 with delta 3, keptFrom is 7, and the result is [step 10, steps
    // 7..9, steps 11..]; steps 0..6 are dropped. maxOf clamps this when delta is larger than the
    // index.
    val keptFrom = maxOf(0, lastSummary - (steps[lastSummary] as CompressionStep).delta)
    return listOf(steps[lastSummary]) + steps.subList(keptFrom, lastSummary) +
      steps.subList(lastSummary + 1, steps.size)
  }

  private fun toMessages(steps: List<Step>, options: TrajectoryConverterOptions): List<ChatMessage> {
    val messages = mutableListOf<ChatMessage>()
    val pendingContext = mutableListOf<String>()
    val toolResponses = mutableListOf<ToolResponse>()
    val toolImages = mutableListOf<Blob>()
    // Of the ephemeral context steps, only the latest one is sent; earlier ones are dropped.
    val latestEphemeral = steps.lastOrNull { it is BasicContextStepImpl && it.isEphemeral }

    fun flushToolResponses() {
      if (toolResponses.isEmpty()) return
      // Consecutive tool call steps go into one message, with empty text and all their images.
      messages.add(ToolResultChatMessage("", toolResponses.toList(), toolImages.toList()))
      toolResponses.clear()
      toolImages.clear()
    }

    fun flushContext() {
      if (pendingContext.isEmpty()) return
      // Context not followed by a user query becomes its own user message, with parts joined by
      // blank lines.
      messages.add(UserChatMessage(pendingContext.joinToString("\n\n")))
      pendingContext.clear()
    }

    for (step in steps) {
      // Any other step ends a run of tool results, so each run is emitted before the step that
      // follows it.
      if (step !is ToolCallStep) flushToolResponses()
      when (step) {
        is SystemStep, is FunctionStepImpl -> Unit
        is CompressionStep ->
          pendingContext.add("Summary of the earlier conversation:\n${step.summary}")
        is ContextStep ->
          if (step !is BasicContextStepImpl || !step.isEphemeral || step === latestEphemeral) {
            pendingContext.add(step.text)
          }
        is UserQueryStep -> {
          // Hidden context sent with the query: references of no category, which the chat hides.
          step.payloads.filterIsInstance<UserQueryStep.UserQueryPayload.Reference>()
            .filter { it.category == UserQueryStep.UserQueryPayload.ReferenceCategory.UNKNOWN }
            .mapNotNullTo(pendingContext) { it.markdownText }
          // Modifiers run in order, and each one receives the previous one's output; with no
          // modifiers, the data is the query text and the pending context.
          val promptData =
            UserQueryModifier.getModifiers().fold(
              UserQueryPromptData(step.text, pendingContext.toList())
            ) { data, modifier -> modifier.modify(step, data, options) }
          pendingContext.clear()
          // Context sections come first, then the query, joined by blank lines: sections ["A"] and
          // text "B" give "A\n\nB".
          val text = (promptData.ideContextSections + promptData.text).joinToString("\n\n")
          messages.add(UserChatMessage(text, step.blobs))
        }
        is ModelResponseStep -> {
          // Context gathered since the last query is sent before the model's reply rather than
          // being merged into it.
          flushContext()
          // Responses with neither text nor tool calls add no message.
          if (!step.text.isNullOrEmpty() || step.toolCalls.isNotEmpty()) {
            messages.add(
              ModelChatMessage(step.text.orEmpty(), step.toolCalls, step.thought, step.thoughtSignature)
            )
          }
        }
        is ToolCallStep -> {
          toolResponses.add(ToolResponse(step.id, step.toolName, step.response.message))
          toolImages.addAll(step.response.blobs)
        }
        else -> Unit
      }
    }
    // Results are flushed before context, so context left over after the last step comes last.
    flushToolResponses()
    flushContext()
    return messages
  }
}
