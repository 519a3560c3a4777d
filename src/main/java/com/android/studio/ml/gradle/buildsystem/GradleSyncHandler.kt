/*
 * Runs a Gradle sync as an agent tool call and turns the outcome into a tool Response. run resets
 * the step payload and stores whatever handle returns. handle collects the sync flow on the IO
 * dispatcher, gathering output text, build messages and a success flag across all emitted results.
 * A recorded exception leads straight to an error response; otherwise the error-severity messages
 * are packed into a JSON build result, and the final status picks success, success-with-errors or
 * error.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.buildsystem.BuildEvent
import com.android.studio.ml.gradle.buildsystem.AbstractGradleBuildHandler.Companion.toExecutionStatus
import com.google.gson.GsonBuilder
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.build.events.MessageEvent

import fleet.util.enumSetOf

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

class GradleSyncHandler(
  val context: ToolContext,
  val taskExecutor: GradleTaskExecutor = GradleTaskExecutor.getInstance()
) : ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(GradleSyncTool.Payload())
    step.response = handle(step)
  }

  /**
   * @param step The MutableToolCallStep to update as processing continues.
   * @return The tool response describing the result of the sync.
   */
  suspend fun handle(step: MutableToolCallStep): Response {
    val gradleOutputLines = StringBuilder()
    val messages = mutableListOf<BuildEvent.Message>()
    // Gradle exception, if any
    var gradleException: BuildEvent.ExecutionFailed? = null
    // Starts true and is ANDed with each emitted result, so one failed result marks the whole sync
    // as failed; for example, true, false, true gives false.
    var returnCode: Boolean = true
    var resultStatus: Status = Status.Unknown
    try {
      taskExecutor.performSync(context.project)
        .onStart {
          resultStatus = Status.Unknown
          step.updatePayload(GradleSyncTool.Payload())
        }
        .flowOn(Dispatchers.IO)
        .onCompletion { thrown: Throwable? ->
          if (thrown != null) {
            // A flow that ends with an exception marks the status Failed, and the exception still
            // reaches the catch blocks below.
            resultStatus = Status.Failed
          }
        }
        .filterIsInstance<GradleBuildResult>()
        .collect { result: GradleBuildResult ->
          returnCode = returnCode && result.isSuccess
          gradleOutputLines.append(result.combinedOutput)
          messages.addAll(result.messages)
          // Overwritten on every emission, so only the last result's error decides the early
          // return below.
          gradleException = result.error
          resultStatus = if (returnCode) Status.FinishedSuccessfully else Status.FinishedWithErrors
        }
    }
    catch (ex: CancellationException) {
      // Rethrown so that coroutine cancellation is not turned into a failed-sync response.
      throw ex
    }
    catch (ex: Exception) {
      gradleException = BuildEvent.ExecutionFailed(ex)
      resultStatus = Status.Failed
    }

    gradleException?.let { ex ->
        return Response.error(
          // language=Markdown
          """
          Gradle Sync was not able to run or was interrupted:
          ${ex.error}
        """.trimIndent(),
          status = resultStatus.toExecutionStatus())
    }

    // Only ERROR-kind messages reach the result; warnings and info messages are dropped.
    val acceptedSeverities = enumSetOf(MessageEvent.Kind.ERROR)
    val result: AbstractGradleBuildHandler.BuildResult = AbstractGradleBuildHandler.constructBuildResultObject(
        returnCode,
        "Sync finished",
        gradleOutputLines.toString(),
        messages.filter { it.severity in acceptedSeverities },
        emptyList(),
      emptyList())
    val resultString: String = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(result)

    // Unknown, left when nothing was emitted, and Failed both map to an error response through
    // toExecutionStatus.
    return when (resultStatus) {
      Status.FinishedSuccessfully -> Response.success(resultString)
      Status.FinishedWithErrors -> Response.success(resultString, executionStatus=ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS)
      else -> Response.error(resultString, status=resultStatus.toExecutionStatus())
    }
  }
}
