package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum

/**
 * Something the agent may be allowed to do. Its [PermissionState] is kept in [PermissionSettings]
 * under [id].
 */
abstract class Permission(
  val id: String,
  val displayName: String,
  val hint: String = "",
  val icon: ToolIconEnum,
) {
  /** The state used while none is stored. */
  abstract val defaultState: PermissionState

  /**
   * Returns the decision for [request] given this permission's [state], or null when this
   * permission has nothing to say about the request.
   */
  abstract fun match(
    context: PermissionChecker.Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision?

  /** The state that allows everything this permission covers. */
  open fun toAllowedState(): PermissionState = PermissionState.STATE_APPROVED

  /** The state that denies everything this permission covers. */
  open fun toDeniedState(): PermissionState = PermissionState.STATE_DENIED

  override fun toString(): String = id
}
