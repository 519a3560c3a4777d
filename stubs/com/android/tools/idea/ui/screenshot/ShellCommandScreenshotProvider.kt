// Host stand-in: the IDE's ShellCommandScreenshotProvider, taking the stand-in device's screen.
package com.android.tools.idea.ui.screenshot

import com.android.adblib.StandInDevice
import com.android.sdklib.deviceprovisioner.DeviceType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project

/** Captures the screen of the device [serialNumber]. */
class ShellCommandScreenshotProvider(
  val project: Project,
  val serialNumber: String,
  val deviceType: DeviceType,
  val deviceModel: String,
  val displayId: Int,
  val displayInfo: String? = null,
) : Disposable {
  /** The current screen. */
  suspend fun captureScreenshot(): ScreenshotImage =
    ScreenshotImage(
      (StandInDevice.find(serialNumber) ?: error("Device $serialNumber not found")).screen()
    )

  override fun dispose() {}
}
