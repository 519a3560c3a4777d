package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of compose_visual_comparison_judge. */
@Serializable
data class ComposePreviewVisualComparisonJudgeToolArgs(
  @ToolArgument(description = "The name of the composable function to render")
  val composableName: String,
  @ToolArgument(description = "The absolute path of the Kotlin file declaring it")
  val filePath: String,
  @ToolArgument(description = "The absolute path of the golden screenshot to compare with")
  val goldenScreenshotPath: String,
)
