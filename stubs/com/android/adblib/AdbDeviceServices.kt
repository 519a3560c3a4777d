// Host stand-in: adblib's AdbDeviceServices, the per-device services of an adb session.
package com.android.adblib

/** Services that act on one device. */
class AdbDeviceServices {
  /** Opens a file-transfer session with the device [device]. */
  fun sync(device: DeviceSelector): AdbDeviceSyncServices =
    AdbDeviceSyncServices(StandInDevice.find(device.serialNumber) ?: error("Device not found"))
}
