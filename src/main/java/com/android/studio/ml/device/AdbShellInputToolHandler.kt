/*
 * Sends one input command (text, key event, tap, swipe and the like) to the single running device
 * as an agent tool call, and returns the command's output as the step's response. It records the
 * arguments as the step payload and then asks for device access. Once access is granted, it
 * requires exactly one running device and resolves that device's serial number. It fills in a
 * default source and display id when the caller left them unset, then passes everything to
 * ShellCommandInputProvider.
 */
package com.android.studio.ml.device

import com.android.adblib.serialNumber
import com.android.tools.idea.ui.input.ShellCommandInputProvider
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus

internal class AdbShellInputToolHandler(
    private val context: ToolContext,
    private val args: AdbShellInputArgs,
) : ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // Setting the payload first means the step carries its arguments even when the permission
    // check below returns early.
    step.updatePayload(createPayload(args))
    if (!context.isPermissionApproved(step, SharedPermissions.DEVICE_ACCESS.request())) {
      // If permission is denied, the step gets no response here, only the payload.
      return
    }
    step.setResponse(
      currentRunningDevices(context.project).withExactlyOneDevice { device ->
        val connectedDevice =
          device.state.connectedDevice
            ?: return@withExactlyOneDevice Response.error(
              "Device disconnected unexpectedly",
              ToolExecutionStatus.ERROR_OCCURRED,
            )
        // A device with no serial number is reported in the same way as a disconnected device.
        val serialNumber =
          connectedDevice.serialNumber
            ?: return@withExactlyOneDevice Response.error(
              "Device disconnected unexpectedly",
              ToolExecutionStatus.ERROR_OCCURRED,
            )
        val actualSource =
          if (args.source == Source.usedefault) {
            when (args.command) {
              Command.text -> Source.touchscreen
              Command.keyevent -> Source.keyboard
              Command.tap -> Source.touchscreen
              Command.swipe -> Source.touchscreen
              Command.draganddrop -> Source.touchscreen
              Command.press -> Source.trackball
              Command.roll -> Source.trackball
              Command.motionevent -> Source.touchscreen
              Command.keycombination -> Source.keyboard
            }
          } else {
            args.source
          }

        val actualDisplayId =
          if (args.displayId == Int.MIN_VALUE) {
            when {
              args.command == Command.keyevent -> -1
              args.command == Command.motionevent -> 0
              else -> 0
            }
          } else {
            args.displayId
          }
        val output =
          ShellCommandInputProvider()
            .input(
              context.project,
              serialNumber,
              actualSource.toString(),
              actualDisplayId,
              args.command.toString(),
              args.args,
            )
        Response.success(output)
      }
    )
  }
}
