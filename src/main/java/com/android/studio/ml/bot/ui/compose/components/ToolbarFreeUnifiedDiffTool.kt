package com.android.studio.ml.bot.ui.compose.components

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer

/** Makes unified diff viewers without the viewer toolbar, for diffs embedded in other panels. */
object ToolbarFreeUnifiedDiffTool : FrameDiffTool {
  override fun createComponent(
    context: DiffContext,
    request: DiffRequest,
  ): FrameDiffTool.DiffViewer = UnifiedDiffViewer(context, request)
}
