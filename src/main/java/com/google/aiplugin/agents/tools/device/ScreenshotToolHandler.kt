package com.google.aiplugin.agents.tools.device

import com.google.aiplugin.agents.ToolHandler

/** Handler of a V1 screenshot call, whose card can open the screenshot. */
interface ScreenshotToolHandler : ToolHandler {
  /** Opens the screenshot of the tool call with the given id. */
  val onViewImage: (String) -> Unit
}
