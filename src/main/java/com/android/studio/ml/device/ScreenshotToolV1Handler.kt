/*
 * Captures a screenshot of a running device for the aiplugin agents screenshot tool interface,
 * returning the response directly instead of writing it to a step. withExactlyOneDeviceV1 chooses
 * the device and calls the private handle. The captured blob is also kept in a state flow, which
 * onViewImage reads later to open the image for a given tool call id.
 */
package com.android.studio.ml.device

import com.android.SdkConstants
import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.ui.screenshot.ScreenshotImage
import com.android.tools.idea.ui.screenshot.ShellCommandScreenshotProvider
import com.android.tools.idea.ui.uidump.CurrentFocusedAppProvider
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.flow.MutableStateFlow

internal class ScreenshotToolV1Handler(val context: ToolContext) :
  com.google.aiplugin.agents.tools.device.ScreenshotToolHandler {
  /**
   * Holds the latest screenshot; it is null until a capture gets as far as building a blob, and
   * each later capture overwrites it.
   */
  private val _blob: MutableStateFlow<Blob?> = MutableStateFlow(null)
  /**
   * Does nothing when no screenshot is stored or its data is empty; otherwise it opens the bytes
   * under the given tool call id.
   */
  override val onViewImage: (String) -> Unit = { toolCallId ->
    _blob.value?.data?.takeIf { it.isNotEmpty() }?.let { openFile(it, toolCallId, context.project) }
  }

  override suspend fun handle(): Response {
    val project = context.project
    val devices = currentRunningDevices(project)
    return devices.withExactlyOneDeviceV1 { deviceHandle -> handle(deviceHandle) }
  }

  private suspend fun handle(deviceHandle: DeviceHandle): Response {
    // A null serial means the handle has no connected device, which is reported as an error
    // response.
    val adbSession = deviceHandle.state.connectedDevice?.serialNumber
    if (adbSession == null) {
      return Response.error(
        "Device disconnected unexpectedly",
        Response.ToolExecutionStatus.ERROR_OCCURRED,
      )
    }

    val project = context.project
    // A device with no reported type is captured as a handheld.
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
      val blob: Blob = screenshot.image.toBlob()
      // The blob is stored before the focused-app lookup, so onViewImage can still open it if that
      // lookup throws.
      _blob.value = blob

      val appProvider = CurrentFocusedAppProvider()
      val appInfo = appProvider.focusedApp(context.project, adbSession)

      return Response.success(
        "Screenshot of ${deviceHandle.state.properties.title} with the current focus:\n $appInfo",
        blob = blob,
      )
    } finally {
      // Releases the provider whether capture and lookup succeed or throw.
      Disposer.dispose(screenshotProvider)
    }
  }
}
