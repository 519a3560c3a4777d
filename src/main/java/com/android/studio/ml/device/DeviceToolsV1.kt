package com.android.studio.ml.device

import com.android.studio.ml.npa.tools.V2ToolAsV1
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolDescription

/** list_devices for V1 agents. */
@ToolDescription(summary = "Lists the devices that are running and connected.")
class ListDevicesToolV1 : Tool<NoDeviceArgs> by V2ToolAsV1(ListDevicesTool())

/** connect_device for V1 agents. */
@ToolDescription(
  summary = "Checks that the device with the given serial number is running and connected."
)
class ConnectDeviceToolV1 : Tool<ConnectDeviceArgs> by V2ToolAsV1(ConnectDeviceTool())

/** The wait tool for V1 agents. */
@ToolDescription(summary = "Waits for the given number of seconds, e.g. until the app reacts.")
class WaitToolV1 : Tool<WaitArgs> by V2ToolAsV1(WaitTool())

/** The logcat tool for V1 agents. */
@ToolDescription(summary = "Reads the logcat entries of an app on a connected device.")
class LogcatToolV1 : Tool<LogcatArgs> by V2ToolAsV1(LogcatTool())

/** ui_state for V1 agents. */
@ToolDescription(
  summary = "Reads the UI hierarchy of the running device's screen, with a screenshot."
)
class UiStateToolV1 : Tool<UiStateToolArgs> by V2ToolAsV1(UiStateTool())

/** adb_shell_input for V1 agents. */
@ToolDescription(
  summary = "Sends input to the running device, like `adb shell input`: text, key events, taps, " +
    "swipes (args such as '540 1200' for tap, 'hello' for text, 'KEYCODE_BACK' for keyevent)."
)
class AdbShellInputToolV1 : Tool<AdbShellInputArgs> by V2ToolAsV1(AdbShellInputTool())
