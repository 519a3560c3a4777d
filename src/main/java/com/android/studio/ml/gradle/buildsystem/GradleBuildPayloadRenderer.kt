/*
 * Plugs Gradle build calls into the chat UI. canRender claims only GradleBuildPayload, and Render
 * draws the build card from that payload's status and console lines.
 */
package com.android.studio.ml.gradle.buildsystem

import androidx.compose.runtime.Composable
import com.android.studio.ml.ui.buildsystem.BuildOutputState
import com.android.studio.ml.ui.buildsystem.BuildToolCall
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project

/** Draws a Gradle build call as the build card: its status and its live console. */
class GradleBuildPayloadRenderer : ToolPayloadRenderer<GradleBuildPayload, PayloadController> {
  override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is GradleBuildPayload

  /**
   * The controller has no state or behaviour of its own, so each step gets an empty one.
   */
  override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: GradleBuildPayload,
  ): PayloadController = object : PayloadController {}

  /**
   * The card's state is built from the payload passed in each time Render runs, and nothing is
   * kept between calls.
   */
  @Composable
  override fun Render(payload: GradleBuildPayload, controller: PayloadController) =
    BuildToolCall(BuildOutputState(payload.status, payload.consoleState))
}
