package com.android.studio.ml.bot.ui.compose.components

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.simple.SimpleDiffViewer

/** Makes side-by-side diff viewers without the viewer toolbar, for diffs embedded in panels. */
object ToolbarFreeSimpleDiffTool : FrameDiffTool {
  override fun createComponent(
    context: DiffContext,
    request: DiffRequest,
  ): FrameDiffTool.DiffViewer = SimpleDiffViewer(context, request)
}
