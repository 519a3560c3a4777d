package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.serialization.Serializable

/**
 * What a tool call shows in the timeline while it runs and after: its [args], texts and icon.
 * Payloads of a tool with a payload serializer are saved with the conversation.
 */
interface ToolCallPayload<out Args> {
  /** The arguments of the call. */
  val args: Args

  /** Shown while the call runs. */
  val runningDisplayText: String
    get() = ""

  /** Shown once the call finished. */
  val completedDisplayText: String
    get() = runningDisplayText

  /** The icon of the call. */
  val icon: ToolIconEnum
    get() = ToolIconEnum.GENERIC

  /** A note on how the call went, shown with it; null if there is none. */
  val statusMessage: String?
    get() = null
}

/**
 * A payload that only carries [args], its icon, the two display texts and the [permissions] its
 * call asked for.
 */
@Serializable
data class SimplePayload<Args>(
  override val args: Args,
  override val icon: ToolIconEnum,
  override val runningDisplayText: String,
  override val completedDisplayText: String = runningDisplayText,
  override val permissions: List<PermissionRequestResult> = emptyList(),
) : PayloadWithPermission<Args> {
  override fun copyWithNewPermission(newPermission: PermissionRequestResult): ToolCallPayload<Args> =
    copy(permissions = permissions + newPermission)
}

/** A payload of a call that touched files, which the UI can list and open. */
interface PathProviderPayload {
  /** The files the call touched. */
  fun getPaths(project: Project): List<File>
}
