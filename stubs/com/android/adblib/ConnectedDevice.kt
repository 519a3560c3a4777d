// Host stand-in: adblib's ConnectedDevice, the live adb connection to the stand-in device.
package com.android.adblib

/** A device that adb is connected to. */
class ConnectedDevice(internal val device: StandInDevice)

/** The serial number adb knows the device by. */
val ConnectedDevice.serialNumber: String
  get() = device.serialNumber
