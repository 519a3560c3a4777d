/*
 * Launches agents that work on Compose previews and render problems. Each public method builds an
 * agent configuration, a query text, image attachments and a payload list, then calls runAgent
 * inside a coroutine on the project's scope, so the caller returns before the agent runs. Methods
 * that rely on the preview context check it before launching. Reads of code-model data happen
 * inside readAction.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.trajectory.UserQueryStep.UserQueryPayload
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly

class AgentInvokerImpl
/**
 * The runner is a suspend function parameter so that forTest can put a different one in place of
 * the editor-tab runner.
 */
private constructor(
  private val project: Project,
  private val previewContext: ComposePreviewActionContext?,
  private val runAgent:
    suspend (
      AgentConfiguration,
      String,
      List<Blob>,
      List<UserQueryPayload>?,
    ) -> Unit,
) : AgentInvoker {

  // The public constructor passes a runner that forwards every argument to runAgentInEditorTab for
  // the same project.
  constructor(
    project: Project,
    previewContext: ComposePreviewActionContext?,
  ) : this(
    project,
    previewContext,
    { agentConfiguration, userQuery, attachments, payloads ->
      runAgentInEditorTab(
        project = project,
        agentConfig = agentConfiguration,
        userQuery = userQuery,
        attachments = attachments,
        payloads = payloads,
      )
    },
  )

  override fun invokeMatchUiToTargetImageAgent(targetImage: Blob) {
    // If the context is null, this throws on the caller's thread before anything is launched. It
    // also smart-casts previewContext for the lambda below.
    requireNotNull(previewContext) { "Compose Preview context is null" }

    project.coroutineScope.launch {
      // The attachments go in a fixed order: the current preview render comes first and the target
      // image second.
      runAgent.invoke(
        MatchUiToTargetImageAgent.agentConfig,
        MatchUiToTargetImageAgent.getInitialQueryText(),
        listOf(previewContext.image.toBlob(), targetImage),
        // There is no payload for the Match UI With Target Image agent
        emptyList(),
      )
    }
  }

  override fun invokeChangeUIAgent(userQuery: String) {
    requireNotNull(previewContext) { "Compose Preview context is null" }

    project.coroutineScope.launch {
      // A non-null subcomponent selects a different configuration, and its toString form is also
      // sent in the hidden context below.
      val agentConfig = ChangeUIAgent.getAgentConfig(previewContext.subcomponent != null)
      // The preview function's name is read under readAction because the coroutine does not
      // already hold read access.
      val previewFunctionName = readAction { previewContext.previewFunction.name }

      val textPayload =
        ChangeUIAgent.getHiddenContextText(
          previewFunctionName = previewFunctionName,
          subcomponentPath = previewContext.subcomponent?.toString(),
        )
        .createMetadataPayload()

      runAgent.invoke(
        agentConfig,
        userQuery,
        listOf(previewContext.image.toBlob()),
        textPayload,
      )
    }
  }

  override fun invokeScreenToCodeAgent(
    targetImage: Blob,
    sourceFile: VirtualFile?,
    usesCompose: Boolean,
  ) {
    // There is no preview-context check here. A null sourceFile is passed on to
    // getHiddenContextText as it is.
    project.coroutineScope.launch {
      val agentConfig = ScreenshotToCodeAgent.agentConfig
      val textPayload =
        ScreenshotToCodeAgent.getHiddenContextText(sourceFile, usesCompose)
          .createMetadataPayload()

      runAgent.invoke(
        agentConfig,
        ScreenshotToCodeAgent.getDisplayText(),
        listOf(targetImage),
        textPayload,
      )
    }
  }

  override fun invokeFixVisualLintIssuesAgent(
    composableName: String,
    filePath: String,
    initialVisualLintIssues: List<VisualLintRenderIssue>,
  ) {
    project.coroutineScope.launch {
      val agentConfig = FixVisualLintIssuesAgent.getAgentConfig(composableName, filePath)

      // The hidden context is built from the project and the issues inside a read action. The
      // resulting text may be null and is still wrapped below.
      val hiddenContextText = readAction {
        FixVisualLintIssuesAgent.getHiddenContextText(project, initialVisualLintIssues)
      }
      val textPayload = hiddenContextText.createMetadataPayload()

      // No images are attached. The visible query text is derived from the same issue list.
      runAgent.invoke(
        agentConfig,
        FixVisualLintIssuesAgent.getDisplayText(initialVisualLintIssues),
        emptyList(),
        textPayload,
      )
    }
  }

  override fun invokeFixRenderIssuesAgent(issues: List<Issue>) {
    project.coroutineScope.launch {
      val agentConfig = FixRenderIssueAgent.agentConfig
      val textPayload =
        readAction { FixRenderIssueAgent.getHiddenContextText(issues) }
          .createMetadataPayload()

      runAgent.invoke(
        agentConfig,
        FixRenderIssueAgent.getDisplayText(),
        emptyList(),
        textPayload,
      )
    }
  }

  override fun invokeGenerateComposePreviewAgent(
    sourceFile: VirtualFile,
    composableFunctionNames: List<String>,
  ) {
    // An empty name list returns at once, so no coroutine starts and no agent runs.
    if (composableFunctionNames.isEmpty()) return

    project.coroutineScope.launch {
      runAgent.invoke(
        GenerateComposePreviewAgent.agentConfig,
        GenerateComposePreviewAgent.getInitialQueryText(sourceFile, composableFunctionNames),
        emptyList(), // There is no attachment
        emptyList(), // There is no payload either
      )
    }
  }

  companion object {
    /**
     * This is the only way to reach the private constructor with a custom runner.
     */
    @TestOnly
    fun forTest(
      project: Project,
      previewContext: ComposePreviewActionContext?,
      runAgent:
        suspend (
          AgentConfiguration,
          String,
          List<Blob>,
          List<UserQueryPayload>?,
        ) -> Unit,
    ) = AgentInvokerImpl(project, previewContext, runAgent)
  }

  // Wraps the hidden context text in a single Reference payload
  private fun String?.createMetadataPayload(): List<UserQueryPayload> {
    // Even a null receiver produces a one-element list, so these callers never pass a null or
    // empty payload list to runAgent.
    return listOf(
      UserQueryPayload.Reference(
        markdownText = this,
        0,
        0,
        referenceCategory = UserQueryPayload.ReferenceCategory.UNKNOWN,
      )
    )
  }
}
