// Host stand-in: sdklib's DeviceProvisioner, the list of known devices.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.StandInDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Keeps the devices the IDE knows of. */
class DeviceProvisioner {
  /** The known devices: one handle per stand-in device. */
  val devices: StateFlow<List<DeviceHandle>> =
    MutableStateFlow(StandInDevice.all.map(::DeviceHandle))
}
