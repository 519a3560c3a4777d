// Host stand-in: sdklib's DeviceType.
package com.android.sdklib.deviceprovisioner

/** The form factor of a device. */
enum class DeviceType {
  HANDHELD,
  WEAR,
  TV,
  AUTOMOTIVE,
}
