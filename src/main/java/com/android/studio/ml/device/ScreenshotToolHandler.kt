/*
 * Captures a screenshot of a running device, stores it as a PNG blob in the tool-call step's
 * payload, and returns a response carrying that blob with the device title and the currently
 * focused app. run first resets the step payload to an empty ScreenshotToolPayload, then lets
 * withExactlyOneDevice pick the device and call handle. handle builds a shell-command screenshot
 * provider for the primary display and disposes it whatever the outcome.
 */
package com.android.studio.ml.device

import com.android.SdkConstants
import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.android.tools.idea.ui.screenshot.ScreenshotImage
import com.android.tools.idea.ui.screenshot.ShellCommandScreenshotProvider
import com.android.tools.idea.ui.uidump.CurrentFocusedAppProvider
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.util.Disposer

internal class ScreenshotToolHandler(val context: ToolContext) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The payload is set to an empty one before capture, so the step still has a payload if no
    // device is handled or capture throws.
    step.updatePayload(ScreenshotToolPayload())

    val project = context.project
    val devices = currentRunningDevices(project)
    step.response =
      devices.withExactlyOneDevice { deviceHandle -> handle(step, deviceHandle) }
  }

  private suspend fun handle(
    stepRef: MutableToolCallStep,
    deviceHandle: DeviceHandle,
  ): Response {
    // A null serial means the handle has no connected device; this is returned as an error
    // response rather than thrown.
    val adbSession = deviceHandle.state.connectedDevice?.serialNumber
    if (adbSession == null) {
      return Response.error(
        "Device disconnected unexpectedly",
        ToolExecutionStatus.ERROR_OCCURRED,
      )
    }

    val project = context.project
    // A device whose properties give no type is treated as a handheld.
    val deviceType = deviceHandle.state.properties.deviceType ?: DeviceType.HANDHELD
    val screenshotProvider =
      ShellCommandScreenshotProvider(
        project,
        adbSession,
        deviceType,
        deviceHandle.state.properties.title,
        SdkConstants.PRIMARY_DISPLAY_ID,
        null,
      )

    try {
      val screenshot: ScreenshotImage = screenshotProvider.captureScreenshot()
      val blob: Blob =
        context.blobFactory.createBlob(screenshot.image.getImageBytes(), MimeType.PNG)
      // The payload gets the blob before the focused-app lookup, so the image stays on the step
      // even if that lookup throws.
      stepRef.updatePayload(ScreenshotToolPayload(blob))

      val appProvider = CurrentFocusedAppProvider()
      val appInfo = appProvider.focusedApp(context.project, adbSession)

      return Response.success(
        "Screenshot of ${deviceHandle.state.properties.title} with the current focus:\n $appInfo",
        listOf(blob),
      )
    } finally {
      // Runs on success and on any exception from capture, blob creation or lookup, so the
      // provider is released on every path past its creation.
      Disposer.dispose(screenshotProvider)
    }
  }
}
