/*
 * Agent tool that builds a subproject's debug APK with Gradle and installs it on the single
 * running device. The handler runs its steps in order: find the module directory, run
 * assembleDebug, wait for the build's Finished event, pick the newest APK, read the device serial
 * and install. Each step that fails returns an error Response from the device block, which ends
 * the run.
 */
package com.android.studio.ml.deploy

import com.android.adblib.DeviceSelector
import com.android.adblib.serialNumber
import com.android.studio.ml.buildsystem.BuildEvent
import com.android.studio.ml.device.currentRunningDevices
import com.android.studio.ml.device.withExactlyOneDevice
import com.android.studio.ml.gradle.buildsystem.GradlePathFinder
import com.android.studio.ml.gradle.buildsystem.GradleTaskExecutor
import com.android.studio.ml.gradle.buildsystem.buildModulesMap
import com.android.tools.idea.adblib.AdbLibService
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import java.nio.file.Files
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.name
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.last
import kotlinx.serialization.Serializable

/** Builds an app and installs it on the running device. */
@ToolDescription(
  summary = "Builds the debug app of a subproject and installs it on the running device.",
  instructions = "Read the app's log with read_logcat afterwards to check that it runs.",
)
@ToolResult(description = "Whether the app was built and installed.")
class DeployTool : Tool<DeployArgs> {
  override val name: String = "deploy"

  /**
   * Each call makes a new handler that captures context and args, so no state is kept between
   * runs.
   */
  override fun createHandler(context: ToolContext, args: DeployArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(
          SimplePayload(
            args,
            ToolIconEnum.DEVICE,
            "Deploying ${args.subproject_path}...",
            "Deployed ${args.subproject_path}",
          )
        )
        // step.response is whatever the withExactlyOneDevice block returns: an error from the
        // first step that fails, else the success message.
        step.response =
          currentRunningDevices(context.project).withExactlyOneDevice { device ->
            val moduleDir =
              buildModulesMap(context.project)[args.subproject_path]?.rootModule?.module?.moduleDir
                ?: return@withExactlyOneDevice Response.error(
                  "No subproject `${args.subproject_path}`."
                )
            // The root project ":" gives ":assembleDebug", and a path such as ":app" gives
            // ":app:assembleDebug".
            val task =
              if (args.subproject_path == ":") ":assembleDebug"
              else "${args.subproject_path}:assembleDebug"
            // last() collects the whole event flow, so this suspends until the build ends. If the
            // flow completes with no Finished event, last() throws NoSuchElementException.
            val built =
              GradleTaskExecutor.getInstance()
                .execute(
                  context.project,
                  GradlePathFinder.suggestGradlePathForAgent(context.project),
                  listOf(task),
                )
                .filterIsInstance<BuildEvent.Finished>()
                .last()
                .successful
            if (!built)
              return@withExactlyOneDevice Response.error(
                "Building $task failed. Run gradle_build for the errors."
              )
            // Walks build/outputs/apk recursively and keeps the .apk with the newest modification
            // time, so an APK left by an earlier build loses to the one just built. use closes the
            // walk stream. A missing directory or no APK gives an error.
            val apk =
              moduleDir
                .resolve("build/outputs/apk")
                .takeIf { Files.isDirectory(it) }
                ?.let { dir ->
                  Files.walk(dir).use { paths ->
                    paths.filter { it.name.endsWith(".apk") }.toList()
                  }
                }
                ?.maxByOrNull { it.getLastModifiedTime() }
                ?: return@withExactlyOneDevice Response.error("$task made no APK.")
            // The serial is read after the build, and the device may no longer be connected by
            // then.
            val serialNumber =
              device.state.connectedDevice?.serialNumber
                ?: return@withExactlyOneDevice Response.error("Device disconnected unexpectedly")
            AdbLibService.getSession(context.project)
              .deviceServices
              .install(DeviceSelector.fromSerialNumber(serialNumber), apk)
            Response.success("Installed ${apk.name} on ${device.state.properties.title}.")
          }
      }
    }
}

/**
 * Arguments the agent sends; subproject_path defaults to ":app" when it is omitted.
 */
@Serializable
data class DeployArgs(
  @ToolArgument("The Gradle path of the app subproject, e.g. `:app`.")
  val subproject_path: String = ":app"
)
