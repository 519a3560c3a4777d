package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.PayloadController
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.StateFlow

/** The controller of a file-edit card. */
interface SingleFileEditPayloadController : PayloadController {
  /** The tool call the card shows. */
  val step: ToolCallStep

  /** How the edited file shows, once it has been found; null until then or when it is missing. */
  val fileInfoFlow: StateFlow<ToolFileInfo?>

  /** Opens the edited file at [startLine]. */
  fun navigateToPath(startLine: Int)

  /** Shows [before] against [after] for [file] in the diff viewer. */
  fun openInDiffView(file: VirtualFile, before: String, after: String)
}
