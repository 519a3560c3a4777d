package com.google.studiobot.controller

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.api.LocalToolCall
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.google.studiobot.ui.api.ToolPresenterStore
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one controller per visible tool call whose payload a registered [ToolPayloadRenderer]
 * takes, and draws the call with it. Controllers of calls that leave the timeline are told so.
 */
class ToolPresenterStoreImpl(
  private val project: Project,
  private val renderers: () -> List<ToolPayloadRenderer<*, *>> = {
    ToolPayloadRenderer.EP_NAME.extensionList
  },
) : ToolPresenterStore {
  private class Presenter(
    val renderer: ToolPayloadRenderer<ToolCallPayload<*>, PayloadController>,
    val controller: PayloadController,
  )

  // Keyed like the timeline items: "<trajectory id>_<step id>".
  private val presenters = ConcurrentHashMap<String, Presenter>()

  /**
   * Creates presenters for the tool calls of [timelineSteps] in [visibleToolCallKeys] that have
   * none, and drops those of calls no longer visible.
   */
  @Suppress("UNUSED_PARAMETER", "DEPRECATION", "UNCHECKED_CAST")
  fun reconcileVisiblePresenters(
    trajectoryId: String,
    timelineSteps: List<Step>,
    visibleToolCallKeys: Set<String>,
    userRequests: Map<UserRequestKey, UserRequest<*>>,
    permissionsApprovalUiState: PermissionsApprovalUiState,
  ) {
    for (step in timelineSteps.filterIsInstance<ToolCallStep>()) {
      val key = "${trajectoryId}_${step.id}"
      val payload = step.payload ?: continue
      if (key !in visibleToolCallKeys || presenters.containsKey(key)) continue
      val renderer =
        renderers().firstOrNull { it.canRender(payload) }
          as? ToolPayloadRenderer<ToolCallPayload<*>, PayloadController> ?: continue
      presenters[key] =
        Presenter(renderer, renderer.createController(project, step.id, step, payload))
    }
    presenters.keys.filter { it !in visibleToolCallKeys }.forEach { evict(it) }
  }

  /** Drops every presenter. */
  fun evictAllPresenters() {
    presenters.keys.toList().forEach { evict(it) }
  }

  private fun evict(key: String) {
    presenters.remove(key)?.controller?.onHidden()
  }

  @Suppress("DEPRECATION")
  @Composable
  override fun Render(item: TimelineItemUiState.ToolCall): Boolean {
    val presenter = presenters[item.key] ?: return false
    val payload = item.payload ?: return false
    CompositionLocalProvider(LocalToolCall provides item) {
      presenter.renderer.Render(payload, presenter.controller)
    }
    return true
  }
}

/** The keys of the tool calls the timeline shows: "<trajectory id>_<step id>". */
fun Trajectory.collectVisibleToolCallKeys(): Set<String> =
  timelineSteps.filterIsInstance<ToolCallStep>().map { "${id}_${it.id}" }.toSet()
