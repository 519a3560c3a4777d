package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.vfs.VirtualFile

/** Starts the Compose preview agents; each call returns at once and the agent runs on its own. */
interface AgentInvoker {
  /** Changes the previewed UI until it matches [targetImage]. */
  fun invokeMatchUiToTargetImageAgent(targetImage: Blob)

  /** Changes the previewed UI as the user asks in [userQuery]. */
  fun invokeChangeUIAgent(userQuery: String)

  /** Writes the UI of the screenshot [targetImage], into [sourceFile] when given. */
  fun invokeScreenToCodeAgent(targetImage: Blob, sourceFile: VirtualFile?, usesCompose: Boolean)

  /** Fixes the visual lint issues found in the preview of [composableName] in [filePath]. */
  fun invokeFixVisualLintIssuesAgent(
    composableName: String,
    filePath: String,
    initialVisualLintIssues: List<VisualLintRenderIssue>,
  )

  /** Fixes the render [issues] of a preview. */
  fun invokeFixRenderIssuesAgent(issues: List<Issue>)

  /** Writes previews for [composableFunctionNames] of [sourceFile]. */
  fun invokeGenerateComposePreviewAgent(
    sourceFile: VirtualFile,
    composableFunctionNames: List<String>,
  )
}
