/*
 * Declares the read_logcat tool for the agent: the annotations describe the tool and its result to
 * the model, and createHandler passes the parsed LogcatArgs and the context to a LogcatToolHandler
 * for each call.
 */
package com.android.studio.ml.device

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.Serializable

/** Reads the log of an app on a device. */
@ToolDescription(
  summary = "Reads the logcat entries of an app on a connected device.",
  instructions = "Get the serial number of the device with list_devices first.",
)
@ToolResult(description = "One line per log entry: header, then message.")
class LogcatTool : Tool<LogcatArgs> {
  override val name: String = "read_logcat"

  /**
   * A new handler is made for every call and holds that call's arguments.
   */
  override fun createHandler(context: ToolContext, args: LogcatArgs): ToolHandler =
    LogcatToolHandler(args, context)
}

/**
 * Defaults apply when the model leaves an argument out: timestamp 0 asks for entries from any
 * time, and maxEntries -200 asks for the last 200 entries, per the argument descriptions.
 */
@Serializable
data class LogcatArgs(
  @ToolArgument("The serial number of the device.") val serialNumber: String,
  @ToolArgument("The application id whose entries are read, e.g. com.example.app.")
  val applicationId: String,
  @ToolArgument("Only entries written at or after this time, in epoch seconds.")
  val timestamp: Long = 0,
  @ToolArgument("How many entries to return: the first ones, or the last ones when negative.")
  val maxEntries: Int = -200,
)
