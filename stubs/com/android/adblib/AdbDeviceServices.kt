// Host stand-in: adblib's AdbDeviceServices, the per-device services of an adb session.
package com.android.adblib

import java.nio.file.Path

/** Services that act on one device. */
class AdbDeviceServices {
  /** Opens a file-transfer session with the device [device]. */
  fun sync(device: DeviceSelector): AdbDeviceSyncServices = AdbDeviceSyncServices(find(device))

  /** Installs the app [apk] on [device]. */
  suspend fun install(device: DeviceSelector, apk: Path) = find(device).install(apk)

  private fun find(device: DeviceSelector) =
    StandInDevice.find(device.serialNumber) ?: error("Device ${device.serialNumber} not found")
}
