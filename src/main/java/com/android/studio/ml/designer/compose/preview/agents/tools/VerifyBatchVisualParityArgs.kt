package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of verify_batch_visual_parity. */
@Serializable
data class VerifyBatchVisualParityArgs(
  @ToolArgument(description = "The folder of the baseline (XML) screenshots, absolute or project-relative")
  val beforeDirectoryPath: String,
  @ToolArgument(description = "The folder of the Compose screenshots, absolute or project-relative")
  val afterDirectoryPath: String,
  @ToolArgument(description = "Where to write the Markdown report, absolute or project-relative")
  val reportOutputPath: String,
)
