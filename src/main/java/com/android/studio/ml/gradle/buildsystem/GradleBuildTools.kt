/*
 * Declares the agent tools that run Gradle builds and syncs, along with their argument and payload
 * types. The build tools hand a command line to GradleBuildToolHandler. That handler publishes a
 * GradleBuildPayload on the step, lets AbstractGradleBuildHandler run the build while status,
 * console and summary changes come back through a PayloadUpdater, and finally stores the handler's
 * response on the step. GradleAssembleAllTool reuses that path with the fixed command line
 * "assemble", while the sync tool goes through GradleSyncHandler instead.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.bot.agents.tools.build.Status
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.Serializable

/** Runs Gradle tasks found with the Gradle project structure tools. */
@ToolDescription(
  summary = "Runs Gradle tasks of the project, e.g. to build an artifact or run its tests.",
  instructions =
    "Find the task with get_assemble_task_for_artifact or get_test_task_for_artifact first. " +
      "The command line holds the tasks and options, e.g. `:app:assembleDebug --offline`.",
)
@ToolResult(description = "A JSON summary of the build: status, errors per task and test results.")
class GradleBuildTool : Tool<GradleBuildArgs> {
  override val name: String = "gradle_build"

  /**
   * Pairs stored payloads with GradleBuildPayload's serializer. Both build tools declare the same
   * id and serializer, so a payload from either one decodes the same way.
   */
  override val serializationId = "GradleBuildPayload_GradleBuildTool_v1"

  override val payloadSerializer
    get() = GradleBuildPayload.serializer()

  override fun createHandler(context: ToolContext, args: GradleBuildArgs): ToolHandler =
    GradleBuildToolHandler(context, args)
}

/** Runs any Gradle command line. */
@ToolDescription(
  summary = "Runs a Gradle command line in the project, e.g. `:app:assembleDebug` or `test`.",
  instructions = "Give the tasks and options only, without `./gradlew`.",
)
@ToolResult(description = "A JSON summary of the build: status, errors per task and test results.")
class GradleBuildGenericTool : Tool<GradleBuildArgs> {
  override val name: String = "gradle_build"

  override val serializationId = "GradleBuildPayload_GradleBuildTool_v1"

  override val payloadSerializer
    get() = GradleBuildPayload.serializer()

  override fun createHandler(context: ToolContext, args: GradleBuildArgs): ToolHandler =
    GradleBuildToolHandler(context, args)
}

/** Builds every module of the project. */
@ToolDescription(summary = "Builds the whole project with the Gradle `assemble` task.")
@ToolResult(description = "A JSON summary of the build: status and errors per task.")
class GradleAssembleAllTool : Tool<GradleNoArgs> {
  override val name: String = "gradle_assemble_project"

  /**
   * The arguments are ignored: every call builds with the command line "assemble", which the
   * payload shows as "Running Gradle: assemble".
   */
  override fun createHandler(context: ToolContext, args: GradleNoArgs): ToolHandler =
    GradleBuildToolHandler(context, GradleBuildArgs("assemble"))
}

/** Syncs the project with its Gradle files. */
@ToolDescription(
  summary = "Syncs the project with its Gradle build files.",
  instructions = "Sync after changing build files or dependencies.",
)
@ToolResult(description = "A JSON summary of the sync: status and errors.")
class GradleSyncTool : Tool<GradleNoArgs> {
  override val name: String = "gradle_sync"

  override fun createHandler(context: ToolContext, args: GradleNoArgs): ToolHandler =
    GradleSyncHandler(context)

  /** The payload of a sync call. */
  class Payload : ToolCallPayload<GradleNoArgs> {
    // These values are fixed: a sync takes no arguments, so every sync step shows the same texts
    // and icon.
    override val args: GradleNoArgs = GradleNoArgs()
    override val runningDisplayText: String = "Syncing the project..."
    override val completedDisplayText: String = "Synced the project"
    override val icon: ToolIconEnum = ToolIconEnum.EXECUTE
  }
}

/**
 * The command line is passed unchanged to AbstractGradleBuildHandler and also appears in the
 * payload's running text.
 */
@Serializable
data class GradleBuildArgs(
  @ToolArgument("The Gradle tasks and options, e.g. `:app:assembleDebug --offline`.")
  val commandLine: String,
)

/** The arguments of Gradle tools that take none. */
@Serializable class GradleNoArgs

/** The payload of a build call: the build status, the console output and the result summary. */
@Serializable
data class GradleBuildPayload(
  override val args: GradleBuildArgs,
  val status: Status = Status.Unknown,
  val consoleState: List<String> = emptyList(),
  val summary: String? = null,
) : ToolCallPayload<GradleBuildArgs> {
  override val runningDisplayText: String
    get() = "Running Gradle: ${args.commandLine}"

  /**
   * Until a summary arrives, the completed text repeats the running one, e.g. "Running Gradle:
   * :app:assembleDebug".
   */
  override val completedDisplayText: String
    get() = summary ?: runningDisplayText

  override val icon: ToolIconEnum
    get() = ToolIconEnum.EXECUTE
}

/** Runs a build through [AbstractGradleBuildHandler], keeping the step's payload up to date. */
private class GradleBuildToolHandler(
  private val context: ToolContext,
  private val args: GradleBuildArgs,
) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The first payload is published before the build starts, so while Gradle runs the step shows
    // the command with status Unknown and an empty console.
    var payload = GradleBuildPayload(args)
    step.updatePayload(payload)
    val updater =
      object : AbstractGradleBuildHandler.PayloadUpdater {
        override fun updateStatus(status: Status) = update { payload.copy(status = status) }

        override fun updateConsoleState(consoleState: List<String>) =
          update { payload.copy(consoleState = consoleState) }

        override fun updateSummary(summary: String) = update { payload.copy(summary = summary) }

        // Each change copies the latest payload and republishes it under a lock on the updater
        // object. This keeps a status update and a console update from different threads from
        // overwriting each other's fields with a stale copy.
        private fun update(change: () -> GradleBuildPayload) =
          synchronized(this) {
            payload = change()
            step.updatePayload(payload)
          }
      }
    // run suspends until the build handler's handle() returns, and only then stores its response
    // on the step.
    step.response =
      AbstractGradleBuildHandler(context, args.commandLine, payloadUpdater = updater).handle()
  }
}
