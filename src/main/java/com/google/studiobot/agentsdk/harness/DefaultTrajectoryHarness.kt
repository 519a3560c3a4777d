/*
 * Runs an agent loop in which each turn streams a model response into a trajectory, launches the
 * tool calls it completes, then compresses context and pulls extra steps from an optional updater.
 * A turn first adds a RUNNING response step, replaces it as deltas arrive and finally marks it
 * DONE, INVALID or INTERRUPTED. The loop repeats only while tool calls or updater steps arrive,
 * the LLM-call budget remains and the agent is not stopped. One retry counter is shared by every
 * turn's model stream, so the retry cap applies to the whole run. Events are dispatched throughout
 * so listeners can follow requests, responses, failures and updater pulls.
 */
package com.google.studiobot.agentsdk.harness

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.bot.StudioBotFlags
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.google.studiobot.agentsdk.compression.ContextCompression
import com.google.studiobot.agentsdk.compression.ContextCompressionSettings
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.ImmutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.UserLogErrorType
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.datamodel.agents.shouldRetryGenerateContent
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.retryWhen

class DefaultTrajectoryHarness : TrajectoryHarness {

  /**
   * LAZILY_PARSED_NUMBER makes Gson keep JSON numbers in tool-call arguments as lazily parsed
   * numbers instead of turning every number into a Double, so an argument like 3 does not arrive
   * as 3.0.
   */
  private val gson =
    GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create()

  override suspend fun run(
    trajectory: MutableTrajectory,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
    trajectoryUpdater: TrajectoryUpdater?,
  ) {
    val model = context.model
    // Created once per run and passed to each turn's stream, so maxTotalRetries counts retries
    // across all turns, not per turn.
    val totalRetries = AtomicInteger(0)
    val contextCompression = ContextCompression(ContextCompressionSettings.getInstance()) {
      trajectory.newStepId()
    }

    var turns = 0
    var exceeded = false

    while (canPerformAnotherTurn(turns, context)) {
      turns++
      var hasToolCalls = false

      // Declare a temporary step that is appended to the trajectory
      // and replaced atomically as tokens stream from underlying model.
      var firstEmit = true
      // The placeholder is only added to the trajectory on the first streamed response, so a turn
      // that fails before any output leaves no empty step behind.
      var modelResponseStep =
        ModelResponseStepImpl(
          trajectory.newStepId(),
          null,
          null,
          null,
          null,
          null,
          null,
          emptyList(),
          StepStatus.RUNNING,
        )
      var finalModelResponseStep: ModelResponseStep = modelResponseStep
      try {
        // Tool-call jobs are launched as children of this scope, so it does not return until every
        // tool call started in this turn has finished.
        coroutineScope {
          val toolCallJobs = mutableListOf<Job>()

          // The same tool call id can show up as complete in several deltas; this set makes sure
          // each call is dispatched only once.
          val processedToolCalls = mutableSetOf<String>()

          streamGenerateContent(trajectory, model, context, totalRetries).collect { response ->

            // Emit an event for the received model response.
            context.eventDispatcher(
              ConversationEvent.ModelResponseReceived(trajectory.id, response)
            )

            if (firstEmit) {
              trajectory.addStep(modelResponseStep)
              firstEmit = false
            }
            val oldStep = modelResponseStep

            // Create an updated model response.
            modelResponseStep = modelResponseStep.addDelta(response)
            // The replacement is matched against the previous step instance, so oldStep must be
            // captured before addDelta builds the new one.
            trajectory.replaceStep(oldStep, modelResponseStep)

            // Invoke the tool call processor for the completed tool calls from the response, if
            // we haven't already.
            for (toolCallDelta in response.deltaToolCalls) {
              if (toolCallDelta.isComplete && !processedToolCalls.contains(toolCallDelta.id)) {
                processedToolCalls.add(toolCallDelta.id)
                // The tool call is read from the accumulated step rather than from the delta, so
                // the processor gets the merged name and arguments; a complete id missing from the
                // step is skipped.
                val finalToolCall =
                  modelResponseStep.toolCalls.firstOrNull { it.id == toolCallDelta.id }
                if (finalToolCall != null) {
                  toolCallJobs.add(
                    processCall(
                      finalToolCall,
                      trajectory,
                      context,
                      toolCallProcessor,
                    )
                  )
                }
              }
            }
          }
          // A null result leaves the streamed text unchanged; otherwise the returned text replaces
          // it in the final step.
          val updatedText =
            ModelResponseProcessor.modify(
              modelResponseStep,
              trajectory,
              context.project,
            )

          finalModelResponseStep =
            if (updatedText != null) {
              modelResponseStep.copy(status = StepStatus.DONE, text = updatedText)
            } else {
              modelResponseStep.copy(status = StepStatus.DONE)
            }
          // The response step becomes DONE before the tool calls are awaited, so it shows as
          // finished while tools may still be running.
          trajectory.replaceStep(modelResponseStep, finalModelResponseStep)

          // Wait for all tool calls of this turn to finish.
          toolCallJobs.joinAll()

          // This also counts calls whose arguments failed to parse, because processCall still
          // returns a job for them, so the next turn can show the model the error.
          hasToolCalls = toolCallJobs.isNotEmpty()
        }
      } catch (e: StatusRuntimeException) {
        // A model failure marks the response INVALID, adds an error step for the user and ends the
        // whole run without further turns.
        finalModelResponseStep =
          finalizeModelResponseStep(
            modelResponseStep,
            firstEmit,
            trajectory,
            StepStatus.INVALID,
          )
        val errorMessage =
          e.message?.let { "Model query failed: $it" }
            ?: "Model query failed."
        trajectory.addStep(
          UserLogStepImpl(
            id = trajectory.newStepId(),
            text = errorMessage,
            severity = Severity.ERROR,
            errorType = UserLogErrorType.MODEL_QUERY_FAILED,
          )
        )
        Logger.getInstance(DefaultTrajectoryHarness::class.java).warn(errorMessage, e)
        return
      } catch (e: MaxRetriesExceededException) {
        finalModelResponseStep =
          finalizeModelResponseStep(
            modelResponseStep,
            firstEmit,
            trajectory,
            StepStatus.INVALID,
          )
        Logger.getInstance(DefaultTrajectoryHarness::class.java).warn("Max retries exceeded", e)
        return
      } catch (e: CancellationException) {
        // The response is marked INTERRUPTED and the exception is rethrown so that cancellation
        // keeps propagating to the caller.
        finalModelResponseStep =
          finalizeModelResponseStep(
            modelResponseStep,
            firstEmit,
            trajectory,
            StepStatus.INTERRUPTED,
          )
        throw e
      } finally {
        // Report the end of the model interaction, however the turn ended.
        context.eventDispatcher(
          ConversationEvent.ModelInteractionFinished(trajectory.id, finalModelResponseStep)
        )
      }

      // Runs after every completed turn; a non-null summary step is appended before any updater
      // steps.
      val compressionResult =
        contextCompression.getCompressionSummary(context.project, trajectory, model)
      compressionResult?.step?.let { trajectory.addStep(it) }

      // The updater is asked only when another turn is allowed, so its steps are never pulled when
      // the loop is about to end anyway.
      val updaterSteps =
        if (trajectoryUpdater != null && canPerformAnotherTurn(turns, context)) {
          trajectoryUpdater.getPostIterationSteps { trajectory.newStepId() }
        } else null
      if (updaterSteps != null) {
        trajectory.addSteps(updaterSteps)
      }
      // Sent every turn, with a count of 0 when there is no updater or no turn is left.
      context.eventDispatcher(
        ConversationEvent.TrajectoryUpdaterFinished(
          trajectory.id,
          pulledStepsCount = updaterSteps?.size ?: 0,
        )
      )

      // With no tool calls and no new updater steps, the model has nothing new to react to, so the
      // loop ends.
      if (!(hasToolCalls || updaterSteps?.isNotEmpty() == true)) {
        break
      }
      // Example: with maxLlmCalls = 3, a third turn that still makes tool calls leaves turns < 3
      // false, so exceeded is set and a limit error step is added; if the agent was stopped
      // instead, the loop ends without that error.
      if (!context.isAgentStopped()) {
        if (turns < context.runConfig.maxLlmCalls) {
          continue
        }
        exceeded = true
      }
      break
    }

    if (exceeded) {
      // Log max llm calls exceeded.
      Logger.getInstance(DefaultTrajectoryHarness::class.java)
        .warn("Exceeded max LLM calls: $turns")
      trajectory.addStep(
        UserLogStepImpl(
          id = trajectory.newStepId(),
          text = "Exceeded maximum number of agent calls (${context.runConfig.maxLlmCalls})",
          severity = Severity.ERROR,
          errorType = UserLogErrorType.LIMIT_REACHED,
        )
      )
    }
  }

  /**
   * Returns a job for every tool call, including ones it settles itself, so the caller can join
   * all calls the same way.
   */
  private fun CoroutineScope.processCall(
    toolCall: ToolCall,
    trajectory: MutableTrajectory,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
  ): Job {
    val argsMapType = object : TypeToken<Map<String, Any?>>() {}.type
    val args =
      try {
        // A null parse result, as for JSON null arguments, becomes an empty map.
        gson.fromJson<Map<String, Any?>>(toolCall.args, argsMapType) ?: emptyMap()
      } catch (e: Exception) {
        // Jumping straight to invalid if JSON parsing fails.
        val newStep =
          ImmutableToolCallStep(
            id = toolCall.id,
            toolName = toolCall.name,
            args = emptyMap(),
            response =
              Response.error(
                "Failed to parse tool call arguments as JSON: ${e.message}",
                status = ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
              ),
            status = StepStatus.INVALID,
            humanReadableDescriptionCompleted = true,
            busy = true,
          )
        // The step reuses the tool call id and is added directly as INVALID with a malformed-call
        // error, and the tool call processor is never invoked.
        trajectory.addStep(newStep)
        // Returns a job that does nothing, so the turn still counts this call and awaits it like
        // the others.
        return launch { /* no-op, already handled */ }
      }
    // Launched in the turn's coroutineScope, so that scope waits for this tool call to finish.
    return toolCallProcessor.handleToolCallAsync(
      this,
      trajectory,
      toolCall.name,
      toolCall.id,
      args,
      context,
    )
  }

  private fun streamGenerateContent(
    trajectory: MutableTrajectory,
    model: ModelApi,
    context: InvocationContext,
    totalRetries: AtomicInteger,
  ): Flow<ModelResponse> {
    // The request is rebuilt from the whole trajectory on every turn, so steps added by earlier
    // turns, compression and the updater are included.
    val modelRequest =
      TrajectoryConverter.convert(
        trajectory,
        context.generationConfig,
        TrajectoryConverterOptions(
          planMode = StudioBotFlags.getInstance().studioBotPlanMode(),
        ),
      )

    context.eventDispatcher(
      ConversationEvent.ModelRequestStarted(trajectory.id, modelRequest)
    )

    // StatusRuntimeException and HarnessException pass through unchanged; any other exception is
    // wrapped with Status.UNKNOWN so run handles it as a model query failure.
    return try {
      // Returning true from this block resubscribes to the model stream, returning false lets the
      // failure propagate, and throwing ends the stream with that exception.
      model.streamGenerateContent(modelRequest).retryWhen { cause, attempt ->
        val causeMessage = cause.message
        context.eventDispatcher(
          ConversationEvent.ModelRequestFailed(trajectory.id, cause, totalRetries.get())
        )
        // Checked before deciding to retry. Example: with maxTotalRetries = 2 and two retries
        // already counted in this run, the next failure aborts; a null cap means no run-wide
        // limit.
        context.runConfig.maxTotalRetries?.let { maxRetries ->
          if (totalRetries.get() >= maxRetries) {
            val causeText = causeMessage?.let { "\nCause: $it" } ?: ""
            val exceededLimitText =
              "Exceeded maximum total retries ($maxRetries). " +
                "Aborting.$causeText"
            trajectory.addStep(
              UserLogStepImpl(
                id = trajectory.newStepId(),
                text = exceededLimitText,
                severity = Severity.ERROR,
                errorType = UserLogErrorType.MAX_RETRIES_EXCEEDED,
              )
            )

            Logger.getInstance(FlowCollector::class.java).warn(exceededLimitText, cause)
            // Thrown from inside retryWhen, this reaches run's MaxRetriesExceededException
            // handler, which ends the run.
            throw MaxRetriesExceededException(exceededLimitText)
          }
        }
        // The lambda receives the wait before the retry and records it as a user-visible error
        // step; the shared counter goes up only when a retry is actually chosen.
        shouldRetryGenerateContent(context.runConfig, cause, attempt) { timeout ->
            val modelQueryFailedText =
              causeMessage?.let { "Model query failed: ${it}" } ?: "Model query failed."
            val waitingForRetry =
              "Waiting ${timeout.inWholeSeconds} seconds before retrying " +
                "(attempt #${attempt + 1})"
            trajectory.addStep(
              UserLogStepImpl(
                id = trajectory.newStepId(),
                text = "$modelQueryFailedText\n$waitingForRetry",
                severity = Severity.ERROR,
                errorType = UserLogErrorType.MODEL_QUERY_FAILED,
              )
            )
          }
          .also { if (it) totalRetries.incrementAndGet() }
      }
    } catch (e: StatusRuntimeException) {
      throw e
    } catch (e: HarnessException) {
      throw e
    } catch (e: Exception) {
      throw StatusRuntimeException(Status.UNKNOWN, e.message, e)
    }
  }

  /**
   * Checked before each turn and before pulling updater steps; it fails once maxLlmCalls turns
   * have run or the agent has been stopped.
   */
  private fun canPerformAnotherTurn(turns: Int, context: InvocationContext): Boolean =
    turns < context.runConfig.maxLlmCalls && !context.isAgentStopped()

  /**
   * The trajectory is updated only if the placeholder was added (firstEmit false); otherwise the
   * copy is used only for the finished-interaction event.
   */
  private fun finalizeModelResponseStep(
    modelResponseStep: ModelResponseStepImpl,
    firstEmit: Boolean,
    trajectory: MutableTrajectory,
    status: StepStatus,
  ): ModelResponseStep {
    val finalModelResponseStep = modelResponseStep.copy(status = status)
    if (!firstEmit) {
      trajectory.replaceStep(modelResponseStep, finalModelResponseStep)
    }
    return finalModelResponseStep
  }
}
