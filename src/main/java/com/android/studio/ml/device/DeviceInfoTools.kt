/*
 * Defines three device tools, list_devices, connect_device and wait, which all build their handler
 * with deviceHandler. It shows the args with a device icon and two texts, then sets the step's
 * response from a suspend lambda. list_devices and connect_device read the project's running
 * devices through currentRunningDevices, and wait only delays.
 */
package com.android.studio.ml.device

import com.android.adblib.serialNumber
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
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable

/** Lists the running devices. */
@ToolDescription(summary = "Lists the devices that are running and connected.")
@ToolResult(description = "One line per device: serial number, name and API level.")
class ListDevicesTool : Tool<NoDeviceArgs> {
  override val name: String = "list_devices"

  override fun createHandler(context: ToolContext, args: NoDeviceArgs): ToolHandler =
    deviceHandler(args, "Listing devices...", "Listed devices") {
      // Each device gives one line such as "serial: title, API 34", and a missing serial or API
      // level prints as null. With no devices, the reply is NO_DEVICE_MESSAGE, still as a success.
      currentRunningDevices(context.project)
        .joinToString("\n") { device ->
          val properties = device.state.properties
          "${device.state.connectedDevice?.serialNumber}: ${properties.title}, " +
            "API ${properties.androidVersion?.apiLevel}"
        }
        .ifEmpty { NO_DEVICE_MESSAGE }
        .let(Response::success)
    }
}

/** Makes sure the agent works with a given device. */
@ToolDescription(
  summary = "Checks that the device with the given serial number is running and connected.",
  instructions = "The other device tools work on the one running device.",
)
@ToolResult(description = "Whether the device is connected.")
class ConnectDeviceTool : Tool<ConnectDeviceArgs> {
  override val name: String = "connect_device"

  override fun createHandler(context: ToolContext, args: ConnectDeviceArgs): ToolHandler =
    deviceHandler(
      args,
      "Connecting to ${args.serialNumber}...",
      "Connected to ${args.serialNumber}",
    ) {
      val devices = currentRunningDevices(context.project)
      // The order matters. An unknown serial is reported first, so with two devices and an unknown
      // serial the answer is "not running" and not the several-devices message. Success needs the
      // serial to be present and its device to be the only one running.
      when {
        devices.none { it.state.connectedDevice?.serialNumber == args.serialNumber } ->
          Response.error("Device ${args.serialNumber} is not running.")
        devices.size > 1 -> Response.error(severalDevicesMessage(devices))
        else -> Response.success("Device ${args.serialNumber} is connected.")
      }
    }
}

/** Waits, e.g. for an app to react to input. */
@ToolDescription(summary = "Waits for the given number of seconds, e.g. until the app reacts.")
@ToolResult(description = "When the wait is over.")
class WaitTool : Tool<WaitArgs> {
  override val name: String = "wait"

  override fun createHandler(context: ToolContext, args: WaitArgs): ToolHandler =
    deviceHandler(args, "Waiting ${args.seconds} s...", "Waited ${args.seconds} s") {
      // The Int seconds are converted to a Duration; zero or a negative value lets delay return at
      // once.
      delay(args.seconds.seconds)
      Response.success("Waited ${args.seconds} seconds.")
    }
}

/** The arguments of device tools that take none. */
@Serializable class NoDeviceArgs

@Serializable
data class ConnectDeviceArgs(
  @ToolArgument("The serial number of the device.") val serialNumber: String
)

/**
 * seconds is an Int, so only whole seconds are accepted.
 */
@Serializable data class WaitArgs(@ToolArgument("How many seconds to wait.") val seconds: Int)

/** A handler that shows [args] with the two texts and answers with [respond]. */
private fun <Args> deviceHandler(
  args: Args,
  runningText: String,
  completedText: String,
  respond: suspend () -> Response,
): ToolHandler =
  object : ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(SimplePayload(args, ToolIconEnum.DEVICE, runningText, completedText))
      // respond runs inside run, so its suspension and any exception it throws belong to this
      // step. The payload is set first, so the running text shows while respond works.
      step.response = respond()
    }
  }
