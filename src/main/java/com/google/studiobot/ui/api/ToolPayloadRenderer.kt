package com.google.studiobot.ui.api

import androidx.compose.runtime.Composable
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Draws the card of the tool calls whose payload it [canRender], with a controller it creates
 * once per call. Registered in plugin.xml as `com.google.studiobot.toolPayloadRenderer`.
 */
interface ToolPayloadRenderer<PayloadT : ToolCallPayload<*>, ControllerT : PayloadController> {
  /** True if this renderer draws [payload]. */
  fun canRender(payload: ToolCallPayload<*>): Boolean

  /** The controller of the call [step] ([stepId]) showing [payload]. */
  fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: PayloadT,
  ): ControllerT

  /** Draws [payload] with its [controller]. */
  @Composable fun Render(payload: PayloadT, controller: ControllerT)

  companion object {
    /** The registered renderers. */
    val EP_NAME: ExtensionPointName<ToolPayloadRenderer<*, *>> =
      ExtensionPointName.create("com.google.studiobot.toolPayloadRenderer")
  }
}
