/*
 * Declares the adb_pull tool, whose arguments name a path on the device and a local destination.
 * The copy itself is done by AdbPullToolHandler, which is created with the call's context and
 * args.
 */
package com.android.studio.ml.device

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.Serializable

/** Copies a file or folder from the running device, like `adb pull`. */
@ToolDescription(summary = "Copies a file or folder from the running device to this computer.")
@ToolResult(description = "The local files written.")
class AdbPullTool : Tool<AdbPullArgs> {
  override val name: String = "adb_pull"

  /**
   * A new handler is made for each call, so every invocation keeps its own context and args.
   */
  override fun createHandler(context: ToolContext, args: AdbPullArgs): ToolHandler =
    AdbPullToolHandler(context, args)
}

@Serializable
data class AdbPullArgs(
  @ToolArgument("The absolute path on the device, e.g. /sdcard/Download/log.txt.")
  val remotePath: String,
  @ToolArgument("Where to put it; a relative path is resolved against the project folder.")
  val localPath: String,
)
