/*
 * Pulls a remote device path to a local path for an agent tool call and stores the outcome as the
 * step response. The handler first publishes a progress payload. It then resolves the device
 * serial, opens an adblib sync session and hands the transfer to AdbPullUtil. Exceptions from the
 * transfer become error responses.
 */
package com.android.studio.ml.device

import com.android.adblib.DeviceSelector
import com.android.adblib.serialNumber
import com.android.tools.idea.adblib.AdbLibService
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.nio.file.Paths

internal class AdbPullToolHandler(
  private val context: ToolContext,
  private val args: AdbPullArgs,
) : ToolHandler {
  /**
   * The payload is set before any device work, so the pull texts appear even when the call later
   * fails.
   */
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(
      SimplePayload(
        args,
        ToolIconEnum.ADB,
        "Pulling ${args.remotePath} to ${args.localPath}...",
        "Pulled ${args.remotePath} to ${args.localPath}.",
      )
    )
    val devices = currentRunningDevices(context.project)
    step.response =
      devices.withExactlyOneDevice { device ->
        val adbSession = AdbLibService.getSession(context.project)
        // Without a connected device there is no serial to address, so the block returns an error
        // early.
        val serialNumber = device.state.connectedDevice?.serialNumber
          ?: return@withExactlyOneDevice Response.error(
              "Device disconnected",
              ToolExecutionStatus.ERROR_OCCURRED,
            )
        try {
          // Relative paths are resolved against the project base path when it is known
          val localPath = Paths.get(args.localPath).let { path ->
            if (path.isAbsolute) path else context.project.basePath?.let { Paths.get(it).resolve(args.localPath) } ?: path
          }

          @Suppress("UnstableApiUsage")
          val deviceSelector = DeviceSelector.fromSerialNumber(serialNumber)

          // use closes the sync services after the pull, even when it throws.
          @Suppress("UnstableApiUsage")
          val pulledFiles = adbSession.deviceServices.sync(deviceSelector).use { deviceSyncServices ->
            AdbPullUtil.pull(adbSession, deviceSyncServices, args.remotePath, localPath)
          }

          // The message quotes the local path as requested, not the resolved one, followed by the
          // returned files one per line.
          Response.success("Successfully pulled ${args.remotePath} to ${args.localPath}\nFiles pulled:\n${pulledFiles.joinToString("\n")}")
        } catch (e: Exception) {
          // Any exception becomes an error response carrying its message instead of propagating
          // out of run.
          Response.error("Failed to pull ${args.remotePath}: ${e.message}", ToolExecutionStatus.ERROR_OCCURRED)
        }
      }
  }
}
