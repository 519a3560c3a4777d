/*
 * Answers a logcat tool call with one application's log lines from one connected device as text.
 * run finds the connected device whose serial matches the arguments and reports an error if none
 * does. handle reads the logcat stream and keeps messages from the requested application at or
 * after the given time. It then cuts them to a count chosen by the sign of maxEntries and joins
 * them into one success response.
 */
package com.android.studio.ml.device

import com.android.adblib.serialNumber
import com.android.sdklib.AndroidApiLevel
import com.android.sdklib.AndroidVersion
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.studio.ml.StudioGeminiBundle
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.android.tools.idea.logcat.message.LogcatMessage
import com.android.tools.idea.logcat.service.LogcatService
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.components.service
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

class LogcatToolHandler(private val args: LogcatArgs, private val context: ToolContext) :
  ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The payload is set before the device lookup, so it is in place on the error path too.
    step.updatePayload(
      SimplePayload(
        args,
        ToolIconEnum.LOGCAT,
        StudioGeminiBundle.message("studio.bot.agent.tool.logcat.running"),
        StudioGeminiBundle.message("studio.bot.agent.tool.logcat.completed"),
      )
    )
    val deviceProvisionerService = context.project.service<DeviceProvisionerService>()
    val device =
      deviceProvisionerService.deviceProvisioner.devices.value.firstOrNull {
        // A device that is not connected has no connectedDevice, so it never matches.
        it.state.connectedDevice?.serialNumber == args.serialNumber
      }
    if (device == null) {
      step.response =
        Response.error("Device ${args.serialNumber} not found", ToolExecutionStatus.ERROR_OCCURRED)
      return
    }

    step.response = handle(device)
  }

  private suspend fun handle(device: DeviceHandle): Response {
    val applicationId: String = args.applicationId
    val serialNumber: String = args.serialNumber
    val maxEntries: Int = args.maxEntries
    // args.timestamp is read as whole seconds since the epoch.
    val fromTimestamp: Instant = Instant.ofEpochSecond(args.timestamp)

    val logcatService = LogcatService.getInstance(context.project)
    val androidVersion: AndroidVersion? = device.state.properties.androidVersion
    // When the device reports no Android version, API level 0.0 is passed on.
    val androidApiLevel: AndroidApiLevel = androidVersion?.androidApiLevel ?: AndroidApiLevel(0, 0)
    val batches = logcatService.readLogcat(serialNumber, androidApiLevel, Duration.ZERO)
    // Flattens the batches into single messages and keeps the batch order.
    val allMessages = batches.flatMapConcat { msgFlow -> msgFlow.asFlow() }
    val appMessages = allMessages.filter { it.header.applicationId == applicationId }
    // A negative maxEntries asks for the last entries instead of the first ones; zero asks for none.
    val messages: List<LogcatMessage> =
      if (maxEntries <= 0) {
        // Zero takes this branch because Flow.take rejects a count of zero, so here it becomes
        // takeLast(0).
        appMessages.filter { it.header.timestamp >= fromTimestamp }.takeLast(-maxEntries)
      } else {
        val recentMessages = appMessages.filter { it.header.timestamp >= fromTimestamp }
        // take cancels the logcat read once maxEntries matching messages arrive; for example,
        // maxEntries 5 stops after the fifth message from the app.
        recentMessages.take(maxEntries).toList()
      }
    // Writes one line per message: the header, then ": ", then the text. When nothing matches, the
    // success response holds an empty string.
    return Response.success(
      messages.joinToString(separator = "\n") { "${it.header.format()}: ${it.message}" }
    )
  }
}
