// Host stand-in: the IDE's ShellCommandInputProvider, `adb shell input` on the stand-in device.
package com.android.tools.idea.ui.input

import com.android.adblib.StandInDevice
import com.intellij.openapi.project.Project

/** Sends `input` shell commands to a device. */
class ShellCommandInputProvider {
  /**
   * Runs `input [source] -d [displayId] [command] [args]` on device [serialNumber]; returns its
   * output.
   */
  suspend fun input(
    project: Project,
    serialNumber: String,
    source: String,
    displayId: Int,
    command: String,
    args: String,
  ): String =
    (StandInDevice.find(serialNumber) ?: error("Device $serialNumber not found")).input(
      source,
      displayId,
      command,
      args,
    )
}
