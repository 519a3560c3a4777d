// Host stand-in: the IDE's CurrentFocusedAppProvider.
package com.android.tools.idea.ui.uidump

import com.android.adblib.StandInDevice
import com.intellij.openapi.project.Project

/** Tells which app window has the focus on a device. */
class CurrentFocusedAppProvider {
  /** The focused window of device [serialNumber]. */
  suspend fun focusedApp(project: Project, serialNumber: String): String =
    StandInDevice.find(serialNumber)?.focusedApp() ?: "Device $serialNumber not found"
}
