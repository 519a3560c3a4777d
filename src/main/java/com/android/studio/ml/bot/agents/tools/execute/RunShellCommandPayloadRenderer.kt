/*
 * Hooks shell-command tool calls into the payload rendering API: canRender picks payloads by type,
 * createController builds the controller, and Render draws the call. Both createController and
 * Render are marked deprecated.
 */
package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.runtime.Composable
import com.google.aiplugin.agents.tools.execute.RunShellCommandPayload
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project

/** Renders RunShellCommandPayload tool calls. */
class RunShellCommandPayloadRenderer :
  ToolPayloadRenderer<RunShellCommandPayload, RunShellCommandPayloadController> {
  /**
   * Only a type check, so a payload of any other class returns false and is left to other
   * renderers.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean {
    return payload is RunShellCommandPayload
  }

  @Deprecated("Use createPresenter() and centralized CustomToolUiState rendering instead.")
  override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: RunShellCommandPayload,
  ): RunShellCommandPayloadController {
    // Builds a new controller on each call from the project and payload.
    return RunShellCommandPayloadControllerImpl(project, payload)
  }

  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  @Composable
  override fun Render(
    payload: RunShellCommandPayload,
    controller: RunShellCommandPayloadController,
  ) {
    // The drawn UI depends only on the payload.
    RunShellCommandToolCall(payload)
  }
}
