/*
 * Runs a Gradle command line given to an agent tool and turns the build's event stream into a
 * pretty-printed JSON report returned as a tool response. handle checks the command line, finds a
 * Gradle path, parses the tasks, then collects events from the task executor. While it collects,
 * it updates the status and console state flows that observers read. After collection it returns
 * either an execution-failure message or the structured report. The companion groups error
 * messages and test results per task and maps a Status to a tool execution status.
 * constructBuildResultResponse reads the status left by handle, so it must run only after
 * collection ends.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.bot.agents.tools.build.BuildStateProvider
import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.buildsystem.BuildEvent
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.GsonBuilder
import com.intellij.build.events.MessageEvent
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.text.StringUtilRt
import fleet.util.enumSetOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

class GradleBuildHandlerV1(
  val context: ToolContext,
  val cli: String,
  val taskExecutor: GradleTaskExecutor = GradleTaskExecutor.getInstance()
) : ToolHandler, BuildStateProvider.Active {

  /**
   * Console text shown while the build runs; replaced with a full snapshot after each event, then
   * finally with either the last 1000 lines or the failure message.
   */
  private val _consoleState = MutableStateFlow("")
  override val consoleState = _consoleState.asStateFlow()

  /**
   * Starts as Unknown, becomes Waiting when the flow starts, then takes a final value from events,
   * flow completion or caught exceptions.
   */
  private val _status = MutableStateFlow<Status>(Status.Unknown)
  override val status = _status.asStateFlow()

  /**
   * Only ERROR-kind messages reach the report; other kinds collected from the build are dropped
   * there.
   */
  private val includeEvents = enumSetOf(MessageEvent.Kind.ERROR)

  override suspend fun handle(): Response {
    // Checked before the path lookup, so a whitespace-only command line fails with
    // MALFORMATTED_TOOL_CALL without touching the project.
    if (cli.isBlank()) {
      val errorMessage = "Error: \"commandLine\" parameter cannot be empty"
      return Response.error(errorMessage, Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
    }

    // A path lookup failure becomes an ERROR_OCCURRED response carrying the exception's message.
    val path =
      try {
        GradlePathFinder.suggestGradlePathForAgent(context.project)
      } catch (e: IllegalStateException) {
        return Response.error(e.message, Response.ToolExecutionStatus.ERROR_OCCURRED)
      }

    thisLogger().info("Building: $cli")
    val cmd = GradleCliParser().parse(cli)

    // A command line with options but no task names is rejected here, before anything runs.
    if (cmd.tasks.isEmpty()) {
      val errorMessage = "Error: \"commandLine\" parameter should contain gradle tasks to run"
      return Response.error(errorMessage, Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
    }

    // Command line output that should be shown to the user
    val console = StringBuilder()
    // Output written to standard error
    val stdErr = StringBuilder()
    // All test results. We use `testTaskName` in the result to connect a test
    // to a task name
    val testResults = mutableListOf<BuildEvent.TestResult>()
    val androidTestResults = mutableListOf<BuildEvent.AndroidTestsSuite>()
    val buildMessages = mutableListOf<BuildEvent.Message>()
    var buildExecutionExceptionMessage: BuildEvent.ExecutionFailed? = null
    // Starts true and is only changed by ExecutionFailed, Finished or a caught exception.
    var buildSuccessful = true

    try {
      // onStart sets Waiting before the first event, and flowOn runs the upstream execution on IO
      // while collection stays in the caller's context. onCompletion changes status only when the
      // flow ends with a cause: cancellation gives Interrupted and other errors give Unknown. The
      // catch below then overwrites Unknown with Failed.
      val flow =
        taskExecutor.execute(
            context.project,
            path,
            cmd.tasks,
            cliOptions = cmd.cliOptions,
          )
          .onStart { _status.value = Status.Waiting }
          .flowOn(Dispatchers.IO)
          .onCompletion { cause ->
            if (cause != null) {
              _status.value =
                when (cause) {
                  is CancellationException -> Status.Interrupted
                  else -> Status.Unknown
                }
            }
          }

      flow.collect { event ->
        when (event) {
          is BuildEvent.Message -> buildMessages.add(event)
          is BuildEvent.Output -> {
            // A chunk starting with a carriage return is a rewrite of the current line. For
            // example, "\r50%" replaces the console's last line with "50%". stdErr still receives
            // the raw text, including the carriage return.
            if (event.text.startsWith("\r")) {
              val textToReplace = event.text.substring(1)
              replaceLastLineWith(console, textToReplace)
            } else {
              console.append(event.text)
            }
            // Non-stdout text is also kept apart, because the report includes it only for a failed
            // build with no ERROR messages.
            if (!event.isStdOut) {
              stdErr.append(event.text)
            }
          }
          is BuildEvent.TestResult -> testResults.add(event)
          is BuildEvent.AndroidTestsSuite -> androidTestResults.add(event)
          is BuildEvent.ExecutionFailed -> {
            // The recorded failure wins in the end even if a later Finished event changes the flag
            // and status, because handle checks this value first after collection.
            buildExecutionExceptionMessage = event
            buildSuccessful = false
            _status.value = Status.Failed
          }
          is BuildEvent.Finished -> {
            if (event.successful) {
              buildSuccessful = true
              _status.value = Status.FinishedSuccessfully
            } else {
              buildSuccessful = false
              _status.value = Status.FinishedWithErrors
            }
          }
        }
        // Publishing after every event lets observers follow progress, including carriage-return
        // rewrites.
        _consoleState.value = console.toString()
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Any other exception is treated like an ExecutionFailed event.
      buildExecutionExceptionMessage = BuildEvent.ExecutionFailed(e)
      buildSuccessful = false
      _status.value = Status.Failed
    }

    // The response status comes from the current status. Failed maps to BUILD_FAILED; if a later
    // successful Finished event was seen, it maps to BUILD_FINISHED_SUCCESSFULLY but is still an
    // error response.
    buildExecutionExceptionMessage?.let { exception ->
      val message =
        """
          Gradle Build was not able to run or was interrupted:
          ${exception.error}
        """
          .trimIndent()
      _consoleState.value = message
      return Response.error(
        message,
        _status.value.toExecutionStatus(),
      )
    }

    // Store only last 1000 lines of output
    _consoleState.value = console
        .lines()
        .takeLast(1000)
        .joinToString("\n")

    // buildSuccessful only shapes the report's status text; the response kind is chosen from the
    // status flow.
    return constructBuildResultResponse(
      buildSuccessful,
      stdErr.toString(),
      buildMessages,
      testResults,
      androidTestResults,
    )
  }

  private fun constructBuildResultResponse(
    successful: Boolean,
    stdErr: String,
    buildMessages: List<BuildEvent.Message>,
    testResults: List<BuildEvent.TestResult>,
    androidTestResults: List<BuildEvent.AndroidTestsSuite>,
  ): Response {
    val errors = buildMessages
      .filter { includeEvents.contains(it.severity) }

    val result =
      constructBuildResultObject(
        successful = successful,
        statusMessagePrefix = "Build finished",
        stdErr = stdErr,
        errors = errors,
        testResults = testResults,
        androidTestResults = androidTestResults,
      )

    val resultJson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(result)

    // A substring check on Gradle's stderr output; when it matches, it takes priority over every
    // status.
    val taskNotFoundError =
      stdErr.contains("Cannot locate tasks that match ")

    return when {
      taskNotFoundError -> {
        Response.error(resultJson, Response.ToolExecutionStatus.BUILD_TASK_NOT_FOUND)
      }
      else -> when (this.status.value) {
        Status.FinishedSuccessfully -> Response.success(resultJson)
        Status.FinishedWithErrors -> {
          Response.success(
            resultJson, Response.ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS)
        }
        else -> {
          Response.error(resultJson, this.status.value.toExecutionStatus())
        }
      }
    }
  }

  /**
   * Shape of one failed JVM test in the JSON; Gson uses the property names as keys.
   */
  data class TestResult(
    val test: String,
    val stacktrace: String,
    val stdout: String,
    val stderr: String,
  )

  /**
   * A null list or summary is left out of the JSON, since the Gson builder does not enable null
   * serialization; exactly one of the two failed-test lists is filled by its builder.
   */
  data class TaskResult(
    val taskName: String,
    val errorMessages: List<String>?,
    val testsSummary: String?,
    val failedTests: List<TestResult>?,
    val failedAndroidTests: List<Map<String, Any?>>?,
  )

  /**
   * Top-level JSON report; stderr and errorMessages are null unless there is something to report.
   */
  data class BuildResult(
    val status: String,
    val stderr: String?,
    val errorMessages: List<String>?,
    val taskResults: List<TaskResult>?,
  )

  companion object {

    /**
     * The prefix becomes the status text, e.g. "Build finished" gives "Build finished
     * successfully." or "Build finished with errors.".
     */
    fun constructBuildResultObject(
      successful: Boolean,
      statusMessagePrefix: String,
      stdErr: String,
      errors: List<BuildEvent.Message>,
      testResults: List<BuildEvent.TestResult>,
      androidTestResults: List<BuildEvent.AndroidTestsSuite>,
    ): BuildResult {
      // Messages without a task name are kept out of the per-task map and reported at the root
      // instead.
      val errorsPerTask =
        errors
          .filter { it.taskName != null }
          .groupBy { it.taskName!! }
      val testsPerTask = testResults.groupBy { it.testTaskName }
      val androidTestsPerTask = androidTestResults.groupBy { it.testTaskName }

      // Task names from all three groups are merged and sorted alphabetically. A task with Android
      // suites takes the Android path and ignores any plain test results it also has. takeIf turns
      // an empty list into null.
      val taskDetails =
        (testsPerTask.keys + errorsPerTask.keys + androidTestsPerTask.keys)
          .sorted()
          .map { taskName ->
            if (androidTestsPerTask.containsKey(taskName)) {
              constructAndroidTestTaskResultObject(
                taskName,
                errorsPerTask[taskName],
                androidTestsPerTask[taskName] ?: emptyList(),
              )
            } else {
              constructTaskResultObject(taskName, errorsPerTask[taskName], testsPerTask[taskName])
            }
          }
          .takeIf { it.isNotEmpty() }

      val rootErrors = errors.filter { it.taskName == null }.map { formatErrorForLlm(it) }

      return if (successful) {
        BuildResult(
          "$statusMessagePrefix successfully.",
          null,
          rootErrors.takeIf { it.isNotEmpty() },
          taskDetails,
        )
      } else {
        BuildResult(
          "$statusMessagePrefix with errors.",
          if (errors.isEmpty()) stdErr else null,
          rootErrors.takeIf { it.isNotEmpty() },
          taskDetails,
        )
      }
    }

    private fun constructAndroidTestTaskResultObject(
      taskName: String,
      errors: List<BuildEvent.Message>?,
      testResults: List<BuildEvent.AndroidTestsSuite>,
    ): TaskResult {
      // Suites are grouped by device so that each device gets its own summary line.
      val groupedByDeviceTests = testResults.groupBy { it.deviceId }

      // Each device line lists "count status" pairs, in the order each status first appears among
      // that device's test cases.
      val testsSummary =
        groupedByDeviceTests.entries.joinToString(separator = "\n", prefix = "Android Test Results\n") {
          (deviceId, suites) ->
          val counts =
            suites
              .flatMap { it.testCases }
              .groupBy { it.status }
              .mapValues { it.value.size }

          counts.entries.joinToString(
            separator = ", ",
            prefix = " - device id: '$deviceId': ",
          ) {
            "${it.value} ${it.key}"
          }
        }

      // A test case is listed if its error text is non-empty, whatever its status.
      val failedTestsDetails =
        groupedByDeviceTests.flatMap { (deviceId, suites) ->
          suites
            .flatMap { it.testCases }
            .filter { it.error.isNotEmpty() }
            .map { testCase ->
              mapOf(
                "deviceId" to deviceId,
                "test" to "${testCase.testClassName} > ${testCase.testName}",
                "status" to testCase.status,
                "stacktrace" to testCase.error,
              )
            }
        }

      return TaskResult(
        taskName,
        errors?.map { formatErrorForLlm(it) },
        testsSummary,
        null,
        failedTestsDetails,
      )
    }

    private fun constructTaskResultObject(
      taskName: String,
      errors: List<BuildEvent.Message>?,
      testResults: List<BuildEvent.TestResult>?,
    ): TaskResult {
      // Null when the task only produced error messages; summary and failed details then stay
      // null.
      val groupedTests = testResults?.groupBy { it.status }

      val testsSummary =
        groupedTests?.let {
          // For example, 5 passed and 2 failed give "5 passed, 0 skipped, 2 failed"; statuses
          // other than these three are not counted.
          val passed = it[BuildEvent.TestStatus.PASSED]?.size ?: 0
          val skipped = it[BuildEvent.TestStatus.SKIPPED]?.size ?: 0
          val failed = it[BuildEvent.TestStatus.FAILED]?.size ?: 0
          "$passed passed, $skipped skipped, $failed failed"
        }

      val failedTestsDetails =
        groupedTests?.get(BuildEvent.TestStatus.FAILED)?.map { test ->
          val name = "${test.testClassName} > ${test.testName}"
          // Normalize line separators
          val stacktrace = StringUtilRt.convertLineSeparators(test.error)
          // Output chunks are joined with no separator, since each chunk carries its own line
          // breaks.
          val stdout =
            StringUtilRt.convertLineSeparators(
              test.output.filter { it.isStdOut }.joinToString("") { it.text }
            )
          val stderr =
            StringUtilRt.convertLineSeparators(
              test.output.filter { !it.isStdOut }.joinToString("") { it.text }
            )
          TestResult(name, stacktrace, stdout, stderr)
        }

      return TaskResult(
        taskName,
        errors?.map { formatErrorForLlm(it) }?.distinct(),
        testsSummary,
        failedTestsDetails,
        null,
      )
    }

    /**
     * Waiting maps to interrupted because it is only left when a Finished or failure event
     * arrives.
     */
    fun Status.toExecutionStatus(): Response.ToolExecutionStatus {
      return when (this) {
        Status.Waiting -> ToolExecutionStatus.BUILD_INTERRUPTED
        Status.Interrupted -> ToolExecutionStatus.BUILD_INTERRUPTED
        Status.FinishedSuccessfully -> ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY
        Status.FinishedWithErrors -> ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS
        Status.Failed -> ToolExecutionStatus.BUILD_FAILED
        Status.Unknown -> ToolExecutionStatus.ERROR_OCCURRED
      }
    }
  }
}
