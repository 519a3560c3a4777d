package com.google.aiplugin.agents.tools.visualcomparison

import com.google.aiplugin.agents.ToolHandler
import kotlinx.coroutines.flow.StateFlow

/** A tool call that compares the rendering of a composable with a golden image. */
interface VisualComparisonToolHandler : ToolHandler {
  /** The composable being compared. */
  val composableName: String

  /** The progress of the comparison. */
  val comparisonState: StateFlow<VisualComparisonState>
}
