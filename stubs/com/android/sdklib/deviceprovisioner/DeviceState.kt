// Host stand-in: sdklib's DeviceState.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.ConnectedDevice

/** The state of a device: its properties and, when online, its adb connection. */
class DeviceState(val properties: DeviceProperties, val connectedDevice: ConnectedDevice?)
