/*
 * Checks whether an agent trajectory's execution steps are over a token budget and, if so, builds
 * a CompressionResult that may carry a CompressionStepImpl standing in for an older prefix of the
 * steps. getCompressionSummary measures tokens and applies the thresholds, then calls
 * compressTrajectory; if that yields no step or throws anything other than cancellation,
 * maybeTruncateTrajectory may build a placeholder step instead. Split points come from the usage
 * totals recorded on ModelResponseStep and are shifted so tool-call steps stay with the response
 * that issued them. summarizeRecursive halves any range that is too large, summarizes each half
 * and asks the model to merge the two texts. Steps already covered by the latest CompressionStep
 * are never split again.
 */
package com.google.studiobot.agentsdk.compression

import com.google.studiobot.agentsdk.harness.TrajectoryConverter
import com.google.studiobot.agentsdk.harness.TrajectoryConverterOptions
import com.google.studiobot.agentsdk.trajectory.CompressionStep
import com.google.studiobot.agentsdk.trajectory.CompressionStepImpl
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepType
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.TextBaseStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.usage
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

/**
 * Utility to compress the context of the agent trajectory to avoid hitting token limits.
 * 
 * It summarizes the older part of the trajectory (up to a safe boundary) and replaces it with a [CompressionStep].
 */
class ContextCompression(
  private val settings: ContextCompressionSettings,
  private val stepIdProvider: () -> String,
) {

  /**
   * Returns null when compression is neither forced nor over a threshold. Otherwise it returns a
   * result whose step is non-null only if summarizing or truncating produced one. customSettings
   * replaces the constructor settings for this call only.
   */
  suspend fun getCompressionSummary(
    project: Project,
    trajectory: Trajectory,
    model: ModelApi,
    forceCompression: Boolean = false,
    customSettings: ContextCompressionSettings? = null,
  ): CompressionResult? {
    val steps = trajectory.executionSteps
    // This single measurement, taken before any compression, drives both the threshold check and
    // the truncation fallback.
    val totalTokens = calculateTotalTokens(steps, model.config)
    val tokenLimit = model.config.inputTokenLimit
    val settingsToUse = customSettings ?: settings

    if (forceCompression || shouldCompress(settingsToUse, totalTokens, tokenLimit)) {
      try {
        val result = compressTrajectory(project, trajectory, model, tokenLimit, settingsToUse)
        // A null step means no split was found or the summary would not shrink the estimate, so
        // the truncation fallback decides what to do.
        if (result.step != null) {
          return result
        }
        return maybeTruncateTrajectory(trajectory, totalTokens, tokenLimit, "Failed to find safe split point or reduce tokens")
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Logger.getInstance(ContextCompression::class.java).warn(
          "Failed to compress trajectory: ${e.message}", e
        )
        // Errors from the summarizer, such as an empty model reply, end up here, and their message
        // becomes the recorded reason.
        return maybeTruncateTrajectory(trajectory, totalTokens, tokenLimit, e.message)
      }
    }
    return null
  }

  /**
   * Acts only at 70% of the limit or more; for example, a 100000 limit needs at least 70000
   * tokens. Below that, or when no split is possible, it returns a result with no step, the token
   * count unchanged and the given reason.
   */
  private fun maybeTruncateTrajectory(trajectory: Trajectory, totalTokens: Long, tokenLimit: Long, reason: String?): CompressionResult {
    // fallback: hard truncate once we are close to the limit
    if (totalTokens >= tokenLimit * 0.70) {
      Logger.getInstance(ContextCompression::class.java).info("Truncating old history as fallback. Reason: $reason")
      val steps = trajectory.executionSteps
      val lastSummaryIdx = steps.indexOfLast { it is CompressionStep }
      val summaryStartIdx = if (lastSummaryIdx != -1) {
        // Steps before the latest CompressionStep's index minus its delta are already summarized;
        // for example, index 10 with delta 4 gives 6. maxOf keeps the start from going negative.
        maxOf(0, lastSummaryIdx - (steps[lastSummaryIdx] as CompressionStep).delta)
      } else {
        0
      }
      
      // Aims to drop roughly the older half, measured by the recorded response usage.
      val targetTokens = totalTokens / 2
      var splitIndex = maxOf(findSplitPoint(steps, targetTokens), summaryStartIdx)
      // No usable usage-based split, so take the midpoint of the unsummarized range, moved off
      // tool-call steps.
      if (splitIndex <= summaryStartIdx || splitIndex >= steps.size) {
        splitIndex = fallbackToSafeSplitPoint(steps, summaryStartIdx, steps.size)
      }
      if (splitIndex <= summaryStartIdx || splitIndex >= steps.size) {
        // Cannot split safely! Keep only the most recent step if it's a user query, otherwise drop everything
        splitIndex = if (steps.lastOrNull()?.type == StepType.USER_QUERY) {
          maxOf(summaryStartIdx + 1, steps.size - 1)
        } else {
          // A split at steps.size gives delta 0, so no step is kept after the placeholder.
          steps.size
        }
      }
      
      Logger.getInstance(ContextCompression::class.java).info("TRUNCATE: splitIndex=$splitIndex, summaryStartIdx=$summaryStartIdx, steps.size=${steps.size}")

      // The summary here is fixed placeholder text, not a model summary, and the reported new
      // count is the half-size target rather than a measured value.
      if (splitIndex > summaryStartIdx && splitIndex <= steps.size) {
        val summaryText = "... [Previous history omitted] ..."
        val compressionStep = CompressionStepImpl(
          stepId = stepIdProvider(),
          summary = summaryText,
          delta = steps.size - splitIndex
        )
        return CompressionResult(totalTokens, targetTokens, summaryText, tokenLimit, null, compressionStep)
      }
    }
    // Reached below the 70% line or when no split was valid; the caller sees a null step.
    return CompressionResult(totalTokens, totalTokens, null, tokenLimit, reason)
  }

  /**
   * Limits of 16384 or less never trigger compression. An absolute threshold below 1 turns off the
   * absolute check and leaves only the percentage threshold.
   */
  private fun shouldCompress(settings: ContextCompressionSettings, currentTokenCount: Long, tokenLimit: Long): Boolean {
    if (tokenLimit <= 16384L) return false
    
    val absoluteThreshold = settings.getAbsoluteThresholdCount(tokenLimit)
    if (absoluteThreshold >= 1 && absoluteThreshold < currentTokenCount) return true
    
    return currentTokenCount > settings.getThresholdByPercentage(tokenLimit)
  }

  /**
   * Produces a result with a step only when a new range can be split off and its estimated size
   * after summarizing is below the original.
   */
  private suspend fun compressTrajectory(
    project: Project,
    trajectory: Trajectory,
    model: ModelApi,
    tokenLimit: Long,
    settings: ContextCompressionSettings,
  ): CompressionResult {
    val steps = trajectory.executionSteps
    if (steps.isEmpty()) return CompressionResult(0, 0, null, tokenLimit)

    val originalTokens = calculateTotalTokens(steps, model.config)
    val lastSummaryIdx = steps.indexOfLast { it is CompressionStep }
    val summaryStartIdx = if (lastSummaryIdx != -1) {
      maxOf(0, lastSummaryIdx - (steps[lastSummaryIdx] as CompressionStep).delta)
    } else {
      0
    }
    
    // Example: preserve threshold 30 and usage 100000 give a target of 70000, so steps up to about
    // 70000 recorded tokens are summarized.
    val targetTokens = usageTarget(steps, settings.compressionPreserveThreshold / 100.0)
    var splitIndex = findSplitPoint(steps, targetTokens)
      .coerceAtLeast(summaryStartIdx)

    // When every response fits under the target, findSplitPoint returns steps.size; a trailing
    // user query is then kept out of the summary so it stays verbatim.
    if (splitIndex >= steps.size && steps.lastOrNull()?.type == StepType.USER_QUERY) {
      splitIndex = maxOf(summaryStartIdx + 1, steps.size - 1)
    }

    // Nothing lies between the summarized region and the split, so there is nothing new to
    // summarize.
    if (splitIndex <= summaryStartIdx) {
      return CompressionResult(originalTokens, originalTokens, null, tokenLimit)
    }

    val tokenEstimator = TokenEstimator(ModelSpecificTokenEstimator.create(model.config.id))
    val stepsToCompress = steps.subList(summaryStartIdx, splitIndex)
    // The tokens before the summarized region are passed down so the recursion can subtract them
    // from the running usage totals.
    val startUsage = calculateTotalTokens(steps.subList(0, summaryStartIdx), model.config)
    val summaryText = summarizeRecursive(project, model, tokenEstimator, stepsToCompress, tokenLimit, settings, startUsage)

    val tokensAtSplit = calculateTotalTokens(steps.subList(0, splitIndex), model.config)
    val remainingHistoryTokens = originalTokens - tokensAtSplit
    // The fixed acknowledgment string is counted together with the summary.
    val summaryTokens = tokenEstimator.estimateTextTokens(summaryText + "Got it. Thanks for the additional context!")
    // Example: original 50000, tokensAtSplit 40000 and a 3000-token summary give 10000 + 3000 =
    // 13000.
    val compressedTokens = summaryTokens + remainingHistoryTokens

    // A summary that would not reduce the count yields no step. An original count of 0 skips this
    // check, so a step is still created.
    if (originalTokens in 1..compressedTokens) {
      return CompressionResult(originalTokens, compressedTokens, summaryText, tokenLimit)
    }

    // delta is the number of steps kept after the split, which is how later calls find
    // summaryStartIdx again.
    val compressionStep = CompressionStepImpl(
      stepId = stepIdProvider(),
      summary = summaryText,
      delta = steps.size - splitIndex
    )

    Logger.getInstance(ContextCompression::class.java).info("Compressed trajectory. Original tokens: $originalTokens. New estimate: ${compressedTokens}. Summary: ${summaryText.take(100)}...")

    return CompressionResult(
      originalTokens = originalTokens, 
      newTokenCount = compressedTokens, 
      summaryText = summaryText, 
      tokenLimit = tokenLimit, 
      step = compressionStep
    )
  }

  /**
   * Missing usage gives a target of 0, which makes findSplitPoint take its first safe boundary.
   */
  private fun usageTarget(steps: List<Step>, preserveFraction: Double): Long {
    val usage = steps.usage?.totalTokens ?: 0L
    return (usage * (1.0 - preserveFraction)).toLong()
  }

  @Suppress("MaxLineLength")
  private fun findSplitPoint(steps: List<Step>, targetTokens: Long): Int {
    var bestIndex = 0
    for (i in steps.indices) {
      val step = steps[i]
      if (step is ModelResponseStep) {
        val tokensUpToHere = step.usage?.totalTokens ?: 0L
        if (tokensUpToHere > targetTokens) break
        
        val safeIdx = findSafeBoundaryAfter(steps, i)
        if (safeIdx != -1) bestIndex = safeIdx
      }
    }
    if (bestIndex == 0) {
      for (i in steps.indices) {
        if (steps[i] is ModelResponseStep) {
          val safeIdx = findSafeBoundaryAfter(steps, i)
          if (safeIdx != -1) return safeIdx
        }
      }
    }
    return bestIndex
  }

  @Suppress("LoopWithTooManyJumpStatements")
  private fun findSafeBoundaryAfter(steps: List<Step>, responseIdx: Int): Int {
    val modelStep = steps[responseIdx] as ModelResponseStep
    val hasToolCalls = modelStep.toolCalls.isNotEmpty()
    
    var i = responseIdx + 1
    if (hasToolCalls) {
      while (i < steps.size && steps[i].type == StepType.TOOL_CALL) {
        i++
      }
    }
    
    if (i < steps.size) {
      val nextType = steps[i].type
      if (nextType == StepType.USER_QUERY || nextType == StepType.MODEL_RESPONSE || nextType == StepType.CONTEXT) {
        return i
      }
    }
    // If we reached the very end of the trajectory, that's also a safe boundary for SPLIT
    if (i == steps.size) return i
    return -1
  }

  /**
   * Example: start 0 and end 10 give mid 5; if steps 5 and 4 are tool calls, it returns 3. It
   * returns -1 only when both searches hit the range ends.
   */
  private fun fallbackToSafeSplitPoint(steps: List<Step>, startIndex: Int, endIndex: Int): Int {
    val initialMid = startIndex + (endIndex - startIndex) / 2
    
    // Search backward for a safe boundary
    var mid = initialMid
    while (mid > startIndex && steps[mid].type == StepType.TOOL_CALL) {
      mid--
    }
    if (mid > startIndex) return mid

    // Search forward for a safe boundary
    mid = initialMid
    while (mid < endIndex && steps[mid].type == StepType.TOOL_CALL) {
      mid++
    }
    if (mid < endIndex) return mid

    return -1
  }

  /**
   * Returns summary text for the steps. A range too large for one request is split, each half is
   * summarized with its own starting usage, and the model merges the two texts.
   */
  private suspend fun summarizeRecursive(
    project: Project,
    modelApi: ModelApi,
    tokenEstimator: TokenEstimator,
    steps: List<Step>,
    tokenLimit: Long,
    settings: ContextCompressionSettings,
    startUsage: Long,
  ): String {
    val systemPrompt = getCompressionPrompt(settings)
    val triggerPrompt = "First, reason in your scratchpad. Then, generate the <state_snapshot>."
    // The trigger asks for the scratchpad and snapshot of the default prompt, so it is left out
    // when custom instructions replace that prompt.
    val addTrigger = settings.customInstructions == null

    // Estimated prompt overhead plus a safety margin
    @Suppress("MaxLineLength")
    val systemOverhead = tokenEstimator.estimateTextTokens(systemPrompt) + (if (addTrigger) tokenEstimator.estimateTextTokens(triggerPrompt) else 0) + 1000
    
    // Example: a 200000 limit gives 170000, less the estimated prompt overhead.
    val availableTokens = (tokenLimit * 0.85).toLong() - systemOverhead
    
    // Account for startUsage when comparing with availableTokens
    val lastResponse = steps.lastOrNull { it is ModelResponseStep } as? ModelResponseStep
    val sequenceUsage = lastResponse?.usage?.totalTokens ?: steps.usage?.totalTokens ?: 0L
    // Usage totals are running counts, so this range's share is its last total minus startUsage;
    // for example, 120000 - 40000 = 80000.
    val textTokens = (sequenceUsage - startUsage).coerceAtLeast(0L)

    if (textTokens > availableTokens && steps.size > 1) {
      // Split and merge if text is too large
      val targetTokens = startUsage + textTokens / 2
      var midPoint = findSplitPoint(steps, targetTokens)
      if (midPoint <= 0 || midPoint >= steps.size) {
        midPoint = fallbackToSafeSplitPoint(steps, 0, steps.size)
      }
      
      if (midPoint > 0 && midPoint < steps.size) {
        val first = summarizeRecursive(project, modelApi, tokenEstimator, steps.subList(0, midPoint), tokenLimit, settings, startUsage)
        // The usage at the end of the first half, taken from its last model response
        val halfResponse = steps.subList(0, midPoint).lastOrNull { it is ModelResponseStep } as? ModelResponseStep
        // The second half starts counting from the first half's last running total, or from
        // startUsage when the first half has no usage.
        val halfUsage = halfResponse?.usage?.totalTokens ?: startUsage
        val second = summarizeRecursive(project, modelApi, tokenEstimator, steps.subList(midPoint, steps.size), tokenLimit, settings, halfUsage)
        
        // The reply to this three-turn exchange becomes the merged summary; the trigger goes only
        // on the last turn.
        val mergeHistory = listOf(
          UserChatMessage(text = first, images = emptyList()),
          ModelChatMessage("Acknowledged first part. Please provide the second part.", emptyList(), null, null),
          UserChatMessage(text = if (addTrigger) "$second\n\n$triggerPrompt" else second, images = emptyList())
        )
        val mergeRequest = ModelRequest(systemPrompt, emptyList(), mergeHistory, GenerationConfig.defaultForAgent())
        val result = StringBuilder()
        modelApi.streamGenerateContent(mergeRequest).collect { stream ->
          result.append(stream.text)
        }
        return result.toString().ifBlank { throw RuntimeException("The model returned an empty summary during recursive merging") }
      }
      // No split point inside the range, so placeholder text is returned without calling the
      // model.
      return "... [Previous history omitted] ..."
    }

    // Base case: Summarize this chunk
    val filteredSteps = if (textTokens > availableTokens && steps.size == 1) {
      // A single step that is still too large is cut to the available budget instead of being
      // split.
      listOf(truncateStep(tokenEstimator, steps[0], availableTokens))
    } else {
      steps
    }
    return callSummarizer(modelApi, tokenEstimator, filteredSteps, systemPrompt, triggerPrompt, addTrigger)
  }

  /**
   * Turns the steps into chat messages with TrajectoryConverter and ends them on a user turn that
   * carries the trigger when one is used. It sends them with no tools and joins the streamed text;
   * a blank reply throws, and getCompressionSummary catches that.
   */
  private suspend fun callSummarizer(
    modelApi: ModelApi,
    tokenEstimator: TokenEstimator,
    steps: List<Step>,
    systemPrompt: String,
    triggerPrompt: String,
    addTrigger: Boolean
  ): String {
    val baseRequest = TrajectoryConverter.convert(
      TrajectoryWrapper(steps),
      GenerationConfig.defaultForAgent(),
      TrajectoryConverterOptions(includeAllSummaries = true)
    )

    val finalMessages = baseRequest.messages.toMutableList()
    if (addTrigger && finalMessages.isNotEmpty()) {
      val lastMsg = finalMessages.last()
      if (lastMsg is UserChatMessage) {
        // The trigger is appended to an existing final user message instead of adding a second
        // user turn in a row.
        finalMessages[finalMessages.lastIndex] = UserChatMessage(
          text = "${lastMsg.text}\n\n$triggerPrompt",
          images = lastMsg.images
        )
      } else {
        finalMessages.add(UserChatMessage(text = triggerPrompt, images = emptyList()))
      }
    }

    val request = ModelRequest(
      systemPrompt = systemPrompt,
      tools = emptyList(),
      messages = finalMessages,
      generationConfig = baseRequest.generationConfig
    )

    val result = StringBuilder()
    modelApi.streamGenerateContent(request).collect { stream ->
      result.append(stream.text)
    }
    return result.toString().ifBlank { throw RuntimeException("The model returned an empty summary") }
  }

  /**
   * Steps that are not text steps, or that fit the budget, are returned as they are. Otherwise a
   * delegating copy with the shorter text is made for the matching subtype, so type checks on the
   * result still match; other text steps become a plain TextBaseStep.
   */
  private fun truncateStep(tokenEstimator: TokenEstimator, step: Step, maxTokens: Long): Step {
    if (step !is TextBaseStep) return step
    val currentTokens = tokenEstimator.estimateTextTokens(step.text)
    if (currentTokens <= maxTokens) return step
    
    val newText = tokenEstimator.truncateText(step.text, maxTokens)
    
    // Same step with its text replaced by the truncated text
    return when (step) {
      is UserQueryStep -> object : UserQueryStep by step {
        override val text: String = newText
      }
      is ModelResponseStep -> object : ModelResponseStep by step {
        override val text: String = newText
      }
      is SystemStep -> object : SystemStep by step {
        override val text: String = newText
      }
      is ContextStep -> object : ContextStep by step {
        override val text: String = newText
      }
      is UserLogStep -> object : UserLogStep by step {
        override val text: String = newText
      }
      else -> object : TextBaseStep by step {
        override val text: String = newText
      }
    }
  }

  /** Minimal [Trajectory] over a plain list of steps, used to feed the converter. */
  private class TrajectoryWrapper(override val steps: List<Step>) : Trajectory {
    /**
     * Execution and timeline steps are the same list here.
     */
    override val id: String = "wrapper"
    override val executionSteps: List<Step> get() = steps
    override val timelineSteps: List<Step> get() = steps
  }

  /**
   * A new estimator is made for the model id on each call; the per-step estimates include tool
   * calls.
   */
  private fun estimateExtraTokens(steps: List<Step>, modelConfig: ModelConfig): Long {
    val tokenEstimator = TokenEstimator(ModelSpecificTokenEstimator.create(modelConfig.id))
    return steps.sumOf { tokenEstimator.estimateMessageTokens(it, includeToolCalls = true) }
  }

  /**
   * The last response's usage total covers everything up to it; later steps have no recorded usage
   * and are estimated. Example: last response at index 6 with 50000, plus 1200 estimated for steps
   * 7 to 9, gives 51200. With no response, every step is estimated.
   */
  private fun calculateTotalTokens(steps: List<Step>, modelConfig: ModelConfig): Long {
    val lastResponseIdx = steps.indexOfLast { it is ModelResponseStep }
    val tokenCount = if (lastResponseIdx != -1) {
      (steps[lastResponseIdx] as ModelResponseStep).usage?.totalTokens ?: 0L
    } else {
      0L
    }
    val extraSteps = if (lastResponseIdx != -1) steps.subList(lastResponseIdx + 1, steps.size) else steps
    return tokenCount + estimateExtraTokens(extraSteps, modelConfig)
  }

  private fun getCompressionPrompt(settings: ContextCompressionSettings): String {
     val customInstructions = settings.customInstructions
     // Custom instructions replace the structured snapshot prompt; their trimmed text is appended
     // straight after the fixed header.
     if (customInstructions != null) {
       return """
         You are the component that summarizes internal chat history. The user has asked for the long history
         to be summarized, with a particular goal in mind.

         You should distill the entire history into a concise summary of the conversation, with a particular
         focus, as described below. Review the goal, agent's actions, tool outputs, file modifications,
         and any unresolved questions. Identify every piece of information that is essential for future actions.
         The summary will typically be used in a new, empty conversation to solve a sub problem, so
         include the details needed for that.

         Here are the specific instructions provided for the summary:
       """.trimIndent() + customInstructions.trim()
     }

     // This default prompt defines the scratchpad and state_snapshot structure that the trigger
     // prompt asks for.
     return """
      You are the component that summarizes internal chat history into a given structure.

      When the conversation history grows too large, you will be invoked to distill the entire history into a concise, structured XML snapshot. This snapshot is CRITICAL, as it will become the agent's *only* memory of the past. The agent will resume its work based solely on this snapshot. All crucial details, plans, errors, and user directives MUST be preserved.

      First, you will think through the entire history in a private <scratchpad>. Review the user's overall goal, the agent's actions, tool outputs, file modifications, and any unresolved questions. Identify every piece of information that is essential for future actions.

      After your reasoning is complete, generate the final <state_snapshot> XML object. Be incredibly dense with information. Omit any irrelevant conversational filler.

      The structure MUST be as follows:

      <state_snapshot>
          <overall_goal>
              <!-- A single, concise sentence describing the user's high-level objective. -->
              <!-- Example: "Refactor the authentication service to use a new JWT library." -->
          </overall_goal>

          <key_knowledge>
              <!-- Crucial facts, conventions, and constraints the agent must remember based on the conversation history and interaction with the user. Use bullet points. -->
              <!-- Example:
               - Build Command: `npm run build`
               - Testing: Tests are run with `npm test`. Test files must end in `.test.ts`.
               - API Endpoint: The primary API endpoint is `https://api.example.com/v2`.

              -->
          </key_knowledge>

          <file_system_state>
              <!-- List files that have been created, read, modified, or deleted. Note their status and critical learnings. -->
              <!-- Example:
               - CWD: `/home/user/project/src`
               - READ: `package.json` - Confirmed 'axios' is a dependency.
               - MODIFIED: `services/auth.ts` - Replaced 'jsonwebtoken' with 'jose'.
               - CREATED: `tests/new-feature.test.ts` - Initial test structure for the new feature.
              -->
          </file_system_state>

          <recent_actions>
              <!-- A summary of the last few significant agent actions and their outcomes. Focus on facts. -->
              <!-- Example:
               - Ran `grep 'old_function'` which returned 3 results in 2 files.
               - Ran `npm run test`, which failed due to a snapshot mismatch in `UserProfile.test.ts`.
               - Ran `ls -F static/` and discovered image assets are stored as `.webp`.
              -->
          </recent_actions>

          <current_plan>
              <!-- The agent's step-by-step plan. Mark completed steps. -->
              <!-- Example:
               1. [DONE] Identify all files using the deprecated 'UserAPI'.
               2. [IN PROGRESS] Refactor `src/components/UserProfile.tsx` to use the new 'ProfileAPI'.
               3. [TODO] Refactor the remaining files.
               4. [TODO] Update tests to reflect the API change.
              -->
          </current_plan>
      </state_snapshot>
    """.trimIndent()
  }
}
