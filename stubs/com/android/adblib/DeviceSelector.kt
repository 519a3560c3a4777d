// Host stand-in: adblib's DeviceSelector, which picks a device by serial number.
package com.android.adblib

/** Selects the device a service call goes to. */
class DeviceSelector private constructor(val serialNumber: String) {
  companion object {
    /** Selects the device with [serialNumber]. */
    fun fromSerialNumber(serialNumber: String): DeviceSelector = DeviceSelector(serialNumber)
  }
}
