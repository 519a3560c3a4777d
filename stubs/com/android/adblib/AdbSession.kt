// Host stand-in: adblib's AdbSession, the entry to the services of connected devices.
package com.android.adblib

/** A session with the adb server, here the stand-in devices. */
class AdbSession {
  /** Services of single devices. */
  val deviceServices: AdbDeviceServices = AdbDeviceServices()
}
