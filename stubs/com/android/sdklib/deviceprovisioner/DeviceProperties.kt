// Host stand-in: sdklib's DeviceProperties.
package com.android.sdklib.deviceprovisioner

import com.android.sdklib.AndroidVersion

/** What is known of a device. */
class DeviceProperties(
  val title: String,
  val androidVersion: AndroidVersion?,
  val deviceType: DeviceType?,
)
