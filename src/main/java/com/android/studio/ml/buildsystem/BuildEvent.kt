package com.android.studio.ml.buildsystem

import com.intellij.build.events.MessageEvent

/** An event of a build run: output, messages, test results and the end of the run. */
interface BuildEvent {
  /**
   * A message of the build, such as a compiler error. [taskName] is the task that reported it, or
   * null for messages of the build as a whole.
   */
  data class Message(
    val severity: MessageEvent.Kind,
    val taskName: String?,
    val text: String,
    val filePath: String? = null,
    val line: Int? = null,
    val column: Int? = null,
  ) : BuildEvent

  /** A piece of console output, from standard output or standard error. */
  data class Output(val text: String, val isStdOut: Boolean) : BuildEvent

  enum class TestStatus {
    PASSED,
    SKIPPED,
    FAILED,
  }

  /** The result of one test run by the task [testTaskName]; [error] is the failure's trace. */
  data class TestResult(
    val testTaskName: String,
    val testClassName: String,
    val testName: String,
    val status: TestStatus,
    val error: String,
    val output: List<Output>,
  ) : BuildEvent

  /** One test case of an Android test suite. */
  data class AndroidTestCase(
    val testClassName: String,
    val testName: String,
    val status: String,
    val error: String,
  )

  /** The test cases the task [testTaskName] ran on the device [deviceId]. */
  data class AndroidTestsSuite(
    val testTaskName: String,
    val deviceId: String,
    val testCases: List<AndroidTestCase>,
  ) : BuildEvent

  /** The build could not be run. */
  data class ExecutionFailed(val error: Throwable) : BuildEvent

  /** The build ended. */
  data class Finished(val successful: Boolean) : BuildEvent
}
