/*
 * Declares the get_ui_state tool, whose result is the UI hierarchy as XML plus a screenshot.
 * createHandler hands the context and the field-less UiStateToolArgs to UiStateToolHandler.
 */
package com.android.studio.ml.device

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import kotlinx.serialization.Serializable

/** Reads the UI state of the running device. */
@ToolDescription(
  summary = "Reads the UI hierarchy of the running device's screen, with a screenshot.",
  instructions = "Views that are not accessibility friendly are outlined in red on the screenshot.",
)
@ToolResult(description = "The UI hierarchy as XML, the app that has the focus, and a PNG image.")
class UiStateTool : Tool<UiStateToolArgs> {
  override val name: String = "get_ui_state"

  override fun createHandler(context: ToolContext, args: UiStateToolArgs): ToolHandler =
    UiStateToolHandler(context, args)
}

/** The UI state tool takes no arguments. */
@Serializable
class UiStateToolArgs {
  /**
   * These are getters with no backing field, so kotlinx.serialization leaves them out and the
   * serialized arguments stay empty.
   */
  val displayText: String
    get() = "Reading the UI state..."

  val displayTextPastTense: String
    get() = "Read the UI state"
}
