// Host stand-in: sdklib's DeviceHandle, here a handle on a stand-in device.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.ConnectedDevice
import com.android.adblib.StandInDevice
import com.android.sdklib.AndroidVersion

/** A device the IDE knows of. */
class DeviceHandle(device: StandInDevice) {
  /** The current state; the stand-in devices are always connected. */
  val state: DeviceState =
    DeviceState(
      DeviceProperties(device.title, AndroidVersion(device.apiLevel), DeviceType.HANDHELD),
      ConnectedDevice(device),
    )
}
