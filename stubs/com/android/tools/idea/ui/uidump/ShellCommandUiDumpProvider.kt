// Host stand-in: the IDE's ShellCommandUiDumpProvider, the stand-in device's UI hierarchy.
package com.android.tools.idea.ui.uidump

import com.android.adblib.StandInDevice
import com.intellij.openapi.project.Project

/** Dumps the UI hierarchy of a device. */
class ShellCommandUiDumpProvider {
  /**
   * The UI dump of device [serialNumber]; the stand-in's button is reported as not accessibility
   * friendly.
   */
  suspend fun uiDump(project: Project, serialNumber: String): UiDump {
    val device =
      StandInDevice.find(serialNumber)
        ?: return UiDump("", emptyList(), "Device $serialNumber not found")
    return UiDump(device.uiHierarchy(), listOf(device.button))
  }
}
