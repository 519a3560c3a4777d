// Host stand-in: the IDE's DeviceProvisionerService, a project service holding the provisioner.
package com.android.tools.idea.deviceprovisioner

import com.android.sdklib.deviceprovisioner.DeviceProvisioner
import com.intellij.openapi.components.Service

/** The project's device provisioner. */
@Service(Service.Level.PROJECT)
class DeviceProvisionerService {
  /** The devices of the project. */
  val deviceProvisioner: DeviceProvisioner = DeviceProvisioner()
}
