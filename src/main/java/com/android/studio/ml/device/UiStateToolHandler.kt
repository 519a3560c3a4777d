/*
 * Captures the screen state of one running device for an agent tool call: a screenshot, the
 * focused app and a UI hierarchy dump, each read over shell commands. The handler first publishes
 * its display payload on the step. It then hands the running devices to withExactlyOneDevice and
 * builds a screenshot provider bound to the chosen device's serial. The step response becomes
 * either the XML and focus text with a PNG blob, or an error. Once the provider is built, it is
 * disposed on every path out of the try block.
 */
package com.android.studio.ml.device

import com.android.SdkConstants
import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.android.tools.idea.ui.screenshot.ShellCommandScreenshotProvider
import com.android.tools.idea.ui.uidump.CurrentFocusedAppProvider
import com.android.tools.idea.ui.uidump.ShellCommandUiDumpProvider
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.util.Disposer

internal class UiStateToolHandler(
  val context: ToolContext,
  private val args: UiStateToolArgs,
) : ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The payload is set before any device work, so the step shows its display text even when
    // capture fails.
    step.updatePayload(SimplePayload(args, ToolIconEnum.DEVICE, args.displayText, args.displayTextPastTense))

    val project = context.project
    val devices =
      currentRunningDevices(project)
    // The value the lambda returns becomes the step's response.
    step.response = devices.withExactlyOneDevice { device ->

      val currentDeviceSerial =
        device.state.connectedDevice?.serialNumber
          ?: return@withExactlyOneDevice Response.error(
            "Device disconnected unexpectedly",
            ToolExecutionStatus.ERROR_OCCURRED,
          )
      val screenShotProvider =
        ShellCommandScreenshotProvider(
          project,
          serialNumber = currentDeviceSerial,
          deviceType = device.state.properties.deviceType ?: DeviceType.HANDHELD,
          displayId = SdkConstants.PRIMARY_DISPLAY_ID,
          deviceModel = device.state.properties.title,
        )

      try {
        val screenshotRotatedImage = screenShotProvider.captureScreenshot().image
        val currentFocuss =
          CurrentFocusedAppProvider().focusedApp(project, currentDeviceSerial)

        val uiState = ShellCommandUiDumpProvider().uiDump(project, currentDeviceSerial)
        // The overlay from the dump's nafRegions is drawn onto the image before it is encoded, so
        // the blob includes it.
        screenshotRotatedImage.applyScreenshotOverlay(uiState.nafRegions)
        if (!uiState.hasError()) {
          val screenshotBlob =
            context.blobFactory.createBlob(screenshotRotatedImage.getImageBytes(), MimeType.PNG)

          Response.success(
            "UiState XML: \n${uiState.xml}\n Current focus:" +
              "\n ${currentFocuss}",
            listOf(screenshotBlob),
          )
        } else {
          // When the dump reports an error, the screenshot is not attached and the dump's error
          // text is returned.
          Response.error(uiState.error, ToolExecutionStatus.ERROR_OCCURRED)
        }
      } finally {
        // This runs whether capture succeeds or throws.
        Disposer.dispose(screenShotProvider)
      }
    }
  }
}
