/*
 * Runs a Gradle sync for the context's project and turns the streamed build events into a JSON
 * tool response. Events from performSync are collected on the calling coroutine while the flow
 * itself runs on the IO dispatcher. Message events are stored and ERROR ones also go into stderr,
 * while ExecutionFailed events or thrown exceptions record a failure. The private status flow is
 * updated as each event arrives. After collection, a recorded failure returns an error at once;
 * otherwise GradleBuildHandlerV1 builds the result object, and the final status picks the response
 * kind.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.buildsystem.BuildEvent
import com.android.studio.ml.gradle.buildsystem.GradleBuildHandlerV1.Companion.toExecutionStatus
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.GsonBuilder
import com.intellij.build.events.MessageEvent

import fleet.util.EnumSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

import java.util.concurrent.CancellationException

/**
 * Refreshes the Gradle project.
 */
class GradleSyncHandlerV1(
  val context: ToolContext,
  val taskExecutor: GradleTaskExecutor = GradleTaskExecutor.getInstance(),
) : ToolHandler {
  /**
   * Holds the latest sync phase and starts as Unknown; handle reads its final value to choose the
   * response kind and execution status.
   */
  private val _status = MutableStateFlow(Status.Unknown)

  override suspend fun handle(): Response {
    val stderr = StringBuilder()
    val buildMessages = mutableListOf<BuildEvent.Message>()
    var syncSucceeded = true
    var syncExecutionExceptionMessage: BuildEvent.ExecutionFailed? = null

    try {
      taskExecutor
        .performSync(context.project)
        .onStart { _status.value = Status.Waiting }
        .flowOn(Dispatchers.IO)
        .onCompletion { cause: Throwable? ->
          if (cause != null) {
            // Cancellation maps to Interrupted and any other failure to Unknown; normal completion
            // keeps whatever status collect last set.
            if (cause is CancellationException) {
              _status.value = Status.Interrupted
            } else {
              _status.value = Status.Unknown
            }
          }
        }
        .collect { event ->
          // Records messages and errors reported by the sync and tracks its outcome
          when (event) {
            is BuildEvent.Message -> {
              buildMessages.add(event)
              // Once an ERROR message arrives, syncSucceeded stays false, because later messages
              // never set it back to true.
              if (event.severity == MessageEvent.Kind.ERROR) {
                syncSucceeded = false
                stderr.appendLine(event.toString())
              }
              // For messages WARNING, ERROR, INFO the status goes FinishedSuccessfully, then
              // FinishedWithErrors, and stays there; a sync with no Message events leaves it at
              // Waiting, which falls to the error branch below.
              _status.value = if (syncSucceeded) Status.FinishedSuccessfully else Status.FinishedWithErrors
            }
            is BuildEvent.ExecutionFailed -> {
              syncExecutionExceptionMessage = event
              _status.value = Status.Failed
            }
            else -> Unit
          }
        }
    } catch (ce: CancellationException) {
      // Rethrown so coroutine cancellation propagates instead of being reported as a failed sync.
      throw ce
    } catch (e: Exception) {
      // Wraps the exception so it takes the same early error return as an ExecutionFailed event.
      syncExecutionExceptionMessage = BuildEvent.ExecutionFailed(e)
      _status.value = Status.Failed
    }

    // Copied into a val so the null check can smart-cast the var that the collect lambda captures.
    val currentSyncExecutionExceptionMessage = syncExecutionExceptionMessage
    if (currentSyncExecutionExceptionMessage != null) {
      return Response.error(
        """
          Gradle Sync was not able to run or was interrupted:
          ${currentSyncExecutionExceptionMessage.error}
        """.trimIndent(),
        _status.value.toExecutionStatus()
      )
    }

    val includeEvents = EnumSet.of(MessageEvent.Kind.ERROR)
    val errorsString = stderr.toString()
    // Keeps only ERROR-severity messages, the same ones written to stderr.
    val errors = buildMessages.filter { it.severity in includeEvents }

    val result =
      GradleBuildHandlerV1.constructBuildResultObject(
        successful = syncSucceeded,
        statusMessagePrefix = "Sync finished",
        stdErr = errorsString,
        errors = errors,
        testResults = emptyList(),
        androidTestResults = emptyList(),
      )
    // Disabling HTML escaping keeps characters such as < and > literal in the JSON.
    val json = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(result)

    return when (_status.value) {
      Status.FinishedSuccessfully -> Response.success(json)
      Status.FinishedWithErrors ->
        Response.success(json, Response.ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS)
      else -> Response.error(json, _status.value.toExecutionStatus())
    }
  }
}
