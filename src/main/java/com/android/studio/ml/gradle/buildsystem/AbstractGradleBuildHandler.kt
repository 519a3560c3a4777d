/*
 * Runs a Gradle command line through GradleTaskExecutor and turns the resulting event flow into a
 * tool Response. handle checks the input, finds the Gradle path, parses the command, then collects
 * events into local buffers for messages, stdout, stderr and test results. While it runs, a
 * PayloadUpdater gets status and console updates, and stdout lines pass through
 * OutputLinesProcessor. Once the flow ends, the companion's builders group errors and tests by
 * task into a BuildResult, which is pretty-printed as JSON. The final status is then mapped to a
 * success or error Response.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.buildsystem.BuildEvent
import com.android.studio.ml.buildsystem.BuildEvent.AndroidTestsSuite
import com.android.studio.ml.buildsystem.BuildEvent.ExecutionFailed
import com.android.studio.ml.buildsystem.BuildEvent.Message
import com.android.studio.ml.buildsystem.BuildEvent.TestStatus
import com.google.gson.GsonBuilder
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.build.events.MessageEvent
import com.intellij.build.output.LineProcessor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtilRt
import fleet.util.EnumSet
import fleet.util.enumSetOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

/**
 * Handler to build some target using gradle.
 */
class AbstractGradleBuildHandler(
    val context: ToolContext,
    val commandLine: String,
    val taskExecutor: GradleTaskExecutor = GradleTaskExecutor.getInstance(),
    /**
     * Classes of messages to be included in the build summary output. Errors only by default.
     */
    val includeEvents: EnumSet<MessageEvent.Kind> = enumSetOf(MessageEvent.Kind.ERROR),
    val payloadUpdater: PayloadUpdater
) {

    /**
     * Suspends until the whole event flow has been collected. A blank command, a path lookup
     * failure or a command with no tasks returns an error before anything runs.
     */
    suspend fun handle(): Response {
        if (commandLine.isBlank()) {
            val errorMessage =
                "Error: \"commandLine\" parameter cannot be empty"
            return Response.error(errorMessage, ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
        }

        // An IllegalStateException from the path lookup becomes an ERROR_OCCURRED response
        // carrying its message; any other exception propagates to the caller.
        val path =
            try {
                GradlePathFinder.suggestGradlePathForAgent(context.project)
            } catch (e: IllegalStateException) {
                return Response.error(e.message.orEmpty(), ToolExecutionStatus.ERROR_OCCURRED)
            }
        val logger = Logger.getInstance(AbstractGradleBuildHandler::class.java)
        logger.info("Building: $commandLine")
        val cmd = GradleCliParser().parse(commandLine)

        // The parser may accept a line made only of options, such as "--offline", and that yields
        // no tasks; such a line is rejected as malformed.
        if (cmd.tasks.isEmpty()) {
            val errorMessage =
                "Error: \"commandLine\" parameter should contain gradle tasks to run"
            return Response.error(errorMessage, ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
        }

        val outputLinesProcessor = OutputLinesProcessor(payloadUpdater)
        val stdErr = StringBuilder()
        val testResults = mutableListOf<BuildEvent.TestResult>()
        val androidTestResults = mutableListOf<AndroidTestsSuite>()
        val buildMessages = mutableListOf<Message>()

        // These three are changed inside the collect lambda and read after it ends, so they are
        // locals captured by the lambdas rather than values returned from them.
        var buildExecutionExceptionMessage: ExecutionFailed? = null
        var buildSuccessful = true
        var status: Status = Status.Unknown

        // The flow is cold, so nothing runs until collect is called below; flowOn moves upstream
        // execution and onStart onto the IO dispatcher, while collection stays on the caller's
        // context.
        val flow = taskExecutor.execute(
            project = context.project,
            buildSystemPath = path,
            goals = cmd.tasks,
            cliOptions = cmd.cliOptions
        )
            .onStart {
                payloadUpdater.updateStatus(Status.Waiting)
            }
            .flowOn(Dispatchers.IO)
            .onCompletion { cause ->
                if (cause is CancellationException) {
                    // The flow ended through cancellation, so the status records the run as
                    // interrupted rather than leaving it Unknown.
                    status = Status.Interrupted
                }
            }

        try {
            flow.collect { event ->
                when (event) {
                    is Message -> buildMessages.add(event)
                    is BuildEvent.Output ->
                        if (event.isStdOut) outputLinesProcessor.append(event.text) else stdErr.append(event.text)
                    is BuildEvent.TestResult -> testResults.add(event)
                    is AndroidTestsSuite -> androidTestResults.add(event)
                    is ExecutionFailed -> {
                        // The failure event is kept, so the error branch after collection is taken
                        // even if a later Finished event sets buildSuccessful back to true.
                        buildExecutionExceptionMessage = event
                        buildSuccessful = false
                        status = Status.Failed
                    }
                    is BuildEvent.Finished -> {
                        buildSuccessful = event.successful
                        // The last Finished event wins. Its flag picks between the two finished
                        // statuses, which later map to different ToolExecutionStatus values.
                        status = if (event.successful) Status.FinishedSuccessfully else Status.FinishedWithErrors
                    }
                    else -> Unit
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels normally and the generic
            // handler below does not turn it into a build failure.
            throw e
        } catch (e: Exception) {
            buildExecutionExceptionMessage = ExecutionFailed(e)
            buildSuccessful = false
            status = Status.Failed
        } finally {
            // Closing the processor flushes any partial last line, so text without a trailing
            // newline still reaches consoleLines.
            outputLinesProcessor.close()
        }

        // Reports the final status exactly once, after every event has been handled, including a
        // status set by the exception handlers.
        payloadUpdater.updateStatus(status)

        // An execution failure skips the structured JSON summary entirely. The console then shows
        // only the failure text, and the response carries the mapped status.
        buildExecutionExceptionMessage?.let {
            val message = """
          Gradle Build was not able to run or was interrupted:
          ${it.error}
        """.trimIndent()

            payloadUpdater.updateConsoleState(message.lines())
            return Response.error(message, status.toExecutionStatus())
        }

        val trimmedConsoleState = outputLinesProcessor.consoleLines.takeLast(1_000)
        payloadUpdater.updateConsoleState(trimmedConsoleState)

        // Construct the structured response
        return constructBuildResultResponse(
            buildSuccessful,
            stdErr.toString(),
            buildMessages,
            testResults,
            androidTestResults,
            status
        )
    }

    /**
     * Receives stdout text through LineProcessor and, after each complete line, republishes a
     * snapshot of every line so far. The list therefore grows for the whole build.
     */
    class OutputLinesProcessor(val payloadUpdater: PayloadUpdater) : LineProcessor() {
        val consoleLines = mutableListOf<String>()

        override fun process(line: String) {
            // Carriage returns redraw a terminal line, so only the text after the last one is
            // kept. For example, "50%\r100%" is stored as "100%".
            val clearedLine = line.substringAfterLast('\r')
            consoleLines.add(clearedLine)

            // The list is copied with toList, so the updater never holds the mutable list that
            // later lines keep appending to.
            payloadUpdater.updateConsoleState(consoleLines.toList())
        }
    }

    interface PayloadUpdater {
        fun updateStatus(status: Status)
        fun updateConsoleState(consoleState: List<String>)
        fun updateSummary(summary: String)
    }

  // --- Structured Output Data Classes ---
  data class TestResult(
    val test: String,
    val stacktrace: String,
    val stdout: String,
    val stderr: String
  )

  /**
   * Nullable lists let an absent section be left out, rather than sent as empty, when Gson
   * serialises the object, since Gson skips nulls by default.
   */
  data class TaskResult(
    val taskName: String,
    val errorMessages: List<String>?,
    val testsSummary: String?,
    val failedTests: List<TestResult>?,
    val failedAndroidTests: List<Map<String, Any>>?
  )

  data class BuildResult(
    val status: String,
    val stderr: String?,
    val errorMessages: List<String>?,
    val taskResults: List<TaskResult>?
  )

  private fun constructBuildResultResponse(
    successful: Boolean,
    stdErr: String,
    buildMessages: List<Message>,
    testResults: List<BuildEvent.TestResult>,
    androidTestResults: List<AndroidTestsSuite>,
    status: Status
  ): Response {
    /**
     * Only messages whose severity is in includeEvents reach the summary; with the default,
     * warnings and info are dropped.
     */
    val errors = buildMessages.filter { includeEvents.contains(it.severity) }
    val result = constructBuildResultObject(successful, "Build finished", stdErr, errors, testResults, androidTestResults)
    payloadUpdater.updateSummary(result.status)

    val resultJson =
      GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(result)

    /**
     * A missing task is detected from this phrase in stderr and takes priority over the finished
     * status.
     */
    val taskNotFoundError = stdErr.contains("Cannot locate tasks that match ")
    if (taskNotFoundError) {
      return Response.error(resultJson, ToolExecutionStatus.BUILD_TASK_NOT_FOUND)
    }

    /**
     * FinishedWithErrors is still a success response so the JSON reaches the caller, but it
     * carries a distinct execution status.
     */
    return when (status) {
      Status.FinishedSuccessfully -> {
        Response.success(resultJson)
      }
      Status.FinishedWithErrors -> {
        Response.success(resultJson, ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS)
      }
      else -> {
        Response.error(resultJson, status.toExecutionStatus())
      }
    }
  }

  companion object {
    /**
     * Builds the per-task and root-level parts of the summary; statusMessagePrefix becomes the
     * first part of the status text, such as "Build finished successfully.".
     */
    fun constructBuildResultObject(
      successful: Boolean,
      statusMessagePrefix: String,
      stdErr: String,
      errors: List<Message>,
      testResults: List<BuildEvent.TestResult>,
      androidTestResults: List<AndroidTestsSuite>
    ): BuildResult {
      val errorsPerTask =
        errors.filter { it.taskName != null }.groupBy { it.taskName!! }

      val testsPerTask: Map<String, List<BuildEvent.TestResult>> = testResults.groupBy { it.testTaskName }
      val androidTestsPerTask: Map<String, List<AndroidTestsSuite>> = androidTestResults.groupBy { it.testTaskName }

      // Adding the key sets removes duplicate task names, and sorting fixes their order. For
      // example, errors in :b and tests in :a and :b give [:a, :b].
      val taskNamesWithErrors = (testsPerTask.keys + errorsPerTask.keys + androidTestsPerTask.keys).sorted()
      val taskResults =
        taskNamesWithErrors
          .map { taskName ->
            val androidTestResultsPerTask: List<AndroidTestsSuite>? = androidTestsPerTask[taskName]
            // A task with Android test suites is summarised from those suites alone, so any plain
            // test results under the same name are left out.
            if (androidTestResultsPerTask != null) {
              constructAndroidTestTaskResultObject(taskName, errorsPerTask[taskName], androidTestResultsPerTask)
            } else {
              constructTaskResultObject(taskName, errorsPerTask[taskName], testsPerTask[taskName])
            }
          }
          .takeIf { it.isNotEmpty() }

      // Messages with no task name become build-level errors and are not attached to any task.
      val rootErrors = errors
        .filter { it.taskName == null }
        .map(::formatErrorForLlm)
        .takeIf { it.isNotEmpty() }

      // Construct the final BuildResult object
      return if (successful) {
        BuildResult(
          "$statusMessagePrefix successfully.",
          stderr = null,
          errorMessages = rootErrors,
          taskResults = taskResults
        )
      } else {
        BuildResult(
          "$statusMessagePrefix with errors.",
          stderr = stdErr.takeIf { errors.isEmpty() },
          errorMessages = rootErrors,
          taskResults = taskResults
        )
      }
    }

    private fun constructAndroidTestTaskResultObject(taskName: String, errors: List<Message>?, testResults: List<AndroidTestsSuite>): TaskResult {
      // Results are grouped per device, so the summary gets one line per deviceId.
      val deviceTestResults = testResults.groupBy { it.deviceId }
      val testsSummary =
        buildString {
          append("Android Test Results\n")
          // Each line counts every test case on the device by status. For example, two cases with
          // one status and one with another give "2 <status>, 1 <status>".
          deviceTestResults.entries.joinToString("\n") { (deviceId, testResults) ->
              val testsCount = testResults.flatMap { it.testCases }.groupBy { it.status }.mapValues { it.value.size }
              " - device id: '$deviceId': ${testsCount.entries.joinToString(", ") { "${it.value} ${it.key}" }}"
            }
            .let { append(it) }
        }

      // A case is listed when its error text is not empty, whatever its status. When none has an
      // error, the result is an empty list rather than null.
      val failedTestsDetails =
        deviceTestResults
          .flatMap { (deviceId, testResults) ->
            testResults
              .flatMap { it.testCases }
              .filter { it.error.isNotEmpty() }
              .map {
                mapOf(
                  "deviceId" to deviceId,
                  "test" to ("${it.testClassName} > ${it.testName}"),
                  "status" to it.status,
                  "stacktrace" to it.error,
                )
              }
          }

      return TaskResult(taskName, errorMessages = errors?.map(::formatErrorForLlm), testsSummary, failedTests = null, failedAndroidTests = failedTestsDetails)
    }

    private fun constructTaskResultObject(taskName: String, errors: List<Message>?, testResults: List<BuildEvent.TestResult>?): TaskResult {
      // testResults is null when the task had only errors; then the summary and the failed-test
      // details are both null.
      val testsByStatus = testResults?.groupBy { it.status }

      // Missing status groups count as zero. For example, three passed and one skipped tests give
      // "3 passed, 1 skipped, 0 failed".
      val testsSummary = testsByStatus?.let {
        val passedCount = it[TestStatus.PASSED]?.size ?: 0
        val skippedCount = it[TestStatus.SKIPPED]?.size ?: 0
        val failedCount = it[TestStatus.FAILED]?.size ?: 0
        "$passedCount passed, $skippedCount skipped, $failedCount failed"
      }

      // Captured output is split by stream, its chunks joined as they came, and has its line
      // separators normalised to "\n".
      val failedTestsDetails =
        testsByStatus?.get(TestStatus.FAILED)?.map {
          TestResult(
            "${it.testClassName} > ${it.testName}",
            StringUtilRt.convertLineSeparators(it.error),
            StringUtilRt.convertLineSeparators(it.output.filter { o -> o.isStdOut }.joinToString("") { o -> o.text }),
            StringUtilRt.convertLineSeparators(it.output.filter { o -> !o.isStdOut }.joinToString("") { o -> o.text })
          )
        }

      return TaskResult(
        taskName,
        errorMessages = errors?.map(::formatErrorForLlm)?.distinct(),
        testsSummary = testsSummary,
        failedTests = failedTestsDetails,
        failedAndroidTests = null
      )
    }

    /**
     * Maps the handler status to a ToolExecutionStatus; a build that never got past Waiting is
     * reported as interrupted.
     */
    fun Status.toExecutionStatus() =
      when (this) {
        Status.Waiting -> ToolExecutionStatus.BUILD_INTERRUPTED
        Status.Interrupted -> ToolExecutionStatus.BUILD_INTERRUPTED
        Status.FinishedSuccessfully -> ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY
        Status.FinishedWithErrors -> ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS
        Status.Failed -> ToolExecutionStatus.BUILD_FAILED
        Status.Unknown -> ToolExecutionStatus.ERROR_OCCURRED
      }
  }
}
