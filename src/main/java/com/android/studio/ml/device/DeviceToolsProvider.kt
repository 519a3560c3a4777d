/*
 * Registers each device tool under its ToolSetId. Most registrations carry a lambda that reads a
 * StudioFlags value when availability is checked. Logcat, ADB pull and any other tool registered
 * without a lambda has no flag gate here.
 */
package com.android.studio.ml.device

import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/**
 * Registers the device tools and the flags that decide whether each of them is available.
 */
class DeviceToolsProvider() : AbstractToolsProvider() {

  init {
    // Discovery tools
    register(ToolSetId.LIST_DEVICES, ListDevicesTool::class) {
      StudioFlags.STUDIOBOT_DEVICE_TOOLS.get()
    }
    register(ToolSetId.CONNECT_DEVICE, ConnectDeviceTool::class) {
      StudioFlags.STUDIOBOT_DEVICE_TOOLS.get()
    }

    // Observability tools (always available)
    register(ToolSetId.LOGCAT, LogcatTool::class)

    // Grounding
    register(ToolSetId.SCREENSHOT, ScreenshotTool::class) {
      StudioFlags.STUDIOBOT_SCREENSHOT_TOOL.get()
    }

    register(ToolSetId.UI_STATE, UiStateTool::class) { StudioFlags.STUDIOBOT_UI_STATE_TOOLS.get() }

    // Interaction
    register(ToolSetId.ADB_SHELL_INPUT, AdbShellInputTool::class) {
      // Input interaction is gated by the UI state tools flag, which it shares with that group,
      // rather than by a flag of its own.
      StudioFlags.STUDIOBOT_UI_STATE_TOOLS.get()
    }
    register(ToolSetId.ADB_PULL, AdbPullTool::class)
    register(ToolSetId.WAIT, WaitTool::class) { StudioFlags.STUDIOBOT_WAIT_TOOL.get() }
  }
}
