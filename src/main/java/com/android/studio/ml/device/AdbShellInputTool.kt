/*
 * Defines the adb_shell_input tool and its argument types, with one command and its arguments sent
 * per call. The Command and Source enums are named in lowercase and are serialized under those
 * names. Sending is done by AdbShellInputToolHandler, and createPayload builds the texts the step
 * shows, such as "Sending input: tap 540 1200".
 */
package com.android.studio.ml.device

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.Serializable

/** Sends one `adb shell input` command to the running device. */
@ToolDescription(
  summary =
    "Sends input to the running device, like `adb shell input`: text, key events, taps, swipes.",
  instructions =
    "Use get_ui_state to find the coordinates of views first. " +
      "Examples of args: for tap '540 1200', " +
      "for swipe '100 800 100 200 300', for text 'hello', for keyevent 'KEYCODE_BACK'.",
)
@ToolResult(description = "The output of the input command.")
class AdbShellInputTool : Tool<AdbShellInputArgs> {
  override val name: String = "adb_shell_input"

  override fun createHandler(context: ToolContext, args: AdbShellInputArgs): ToolHandler =
    AdbShellInputToolHandler(context, args)
}

/** Input sources of `adb shell input`; usedefault picks the usual one for the command. */
@Suppress("EnumEntryName")
enum class Source {
  /**
   * usedefault is the default value of AdbShellInputArgs.source and stands for no explicitly
   * chosen source.
   */
  usedefault,
  keyboard,
  mouse,
  touchpad,
  touchscreen,
  trackball,
  stylus,
  dpad,
  gamepad,
  joystick,
}

/** Commands of `adb shell input`. */
@Suppress("EnumEntryName")
enum class Command {
  /**
   * kotlinx.serialization uses the entry names as written, so the model must send these exact
   * lowercase names.
   */
  text,
  keyevent,
  tap,
  swipe,
  draganddrop,
  press,
  roll,
  motionevent,
  keycombination,
}

/**
 * displayId defaults to Int.MIN_VALUE, which marks that no display was chosen. args defaults to
 * empty for commands that take no arguments.
 */
@Serializable
data class AdbShellInputArgs(
  @ToolArgument("The input command.") val command: Command,
  @ToolArgument("The arguments of the command, separated by spaces.") val args: String = "",
  @ToolArgument("The input source; leave it out for the usual one.")
  val source: Source = Source.usedefault,
  @ToolArgument("The display to send the input to; leave it out for the usual one.")
  val displayId: Int = Int.MIN_VALUE,
)

/** The payload of an input call. */
internal fun createPayload(args: AdbShellInputArgs): SimplePayload<AdbShellInputArgs> =
  SimplePayload(
    args,
    ToolIconEnum.ADB,
    "Sending input: ${args.command} ${args.args}",
    "Sent input: ${args.command} ${args.args}",
  )
