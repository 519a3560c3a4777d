package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent

/**
 * The outcome of a whole Gradle run, sent as the last event of a sync: whether it succeeded, its
 * console output, its messages, and the failure when it could not run.
 */
data class GradleBuildResult(
  val isSuccess: Boolean,
  val combinedOutput: String,
  val messages: List<BuildEvent.Message>,
  val error: BuildEvent.ExecutionFailed? = null,
) : BuildEvent
