/*
 * Declares the take_screenshot tool and the payload shown for its call. createHandler gives
 * ScreenshotToolHandler only the context, since ScreenshotArgs has no fields.
 * ScreenshotToolPayload carries the taken image as a Blob, which is null until a screenshot
 * exists.
 */
package com.android.studio.ml.device

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.Serializable

/** Takes a screenshot of the running device. */
@ToolDescription(summary = "Takes a screenshot of the primary display of the running device.")
@ToolResult(description = "The screenshot as a PNG image, with the app that has the focus.")
class ScreenshotTool : Tool<ScreenshotArgs> {
  override val name: String = "take_screenshot"

  /**
   * args is dropped here; the handler is built from the context alone.
   */
  override fun createHandler(context: ToolContext, args: ScreenshotArgs): ToolHandler =
    ScreenshotToolHandler(context)
}

/** The screenshot tool takes no arguments. */
@Serializable class ScreenshotArgs

/** The payload of a screenshot call: the screenshot, once taken. */
class ScreenshotToolPayload(val blob: Blob? = null) : ToolCallPayload<ScreenshotArgs> {
  /**
   * A new empty ScreenshotArgs fills the required args, since the tool takes none.
   */
  override val args: ScreenshotArgs = ScreenshotArgs()
  /**
   * The texts and icon are fixed, so every screenshot call shows the same running line, completed
   * line and device icon.
   */
  override val runningDisplayText: String = "Taking a screenshot..."
  override val completedDisplayText: String = "Took a screenshot"
  override val icon: ToolIconEnum = ToolIconEnum.DEVICE
}
