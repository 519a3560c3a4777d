/*
 * Keeps layered permission settings: each layer maps permission ids to states and falls back to
 * its parent for both lookups and policy. A decision first consults the effective policy.
 * Composite requests are then split into their parts, and each associated permission's stored
 * state is matched against the request. getMissing narrows a request to the parts that are not yet
 * approved. withPermissions builds a child layer whose writes also reach the parent, and store
 * persists saveTarget, so saving such a layer saves its parent.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.permissions.PermissionChecker.Context
import com.intellij.openapi.project.Project

/** Represents all permission settings. */
open class PermissionSettings(
  val idToState: MutableMap<String, PermissionState> = mutableMapOf(),
  val parent: PermissionSettings? = null,
  val policy: PermissionPolicy? = null,
  /** Project for which the permission settings are. */
  val project: Project? = null,
) {
  /**
   * The nearest policy up the parent chain applies, and the result is null when no layer sets one.
   */
  val effectivePolicy: PermissionPolicy?
    get() = policy ?: parent?.effectivePolicy

  /**
   * A local entry shadows the parent's entry, and an id missing here is looked up in each ancestor
   * in turn.
   */
  operator fun get(permissionId: String): PermissionState? =
    idToState[permissionId] ?: parent?.get(permissionId)

  operator fun get(permission: Permission): PermissionState? =
    this[permission.id]

  open operator fun set(permissionId: String, state: PermissionState?) {
    if (state == null) {
      idToState.remove(permissionId)
    } else {
      idToState[permissionId] = state
    }
  }

  /**
   * Setting the default state removes the local entry, so only overrides are kept and a later
   * lookup falls through to the parent's value, or to null.
   */
  open operator fun set(permission: Permission, state: PermissionState?) {
    if (state == permission.defaultState) {
      this[permission.id] = null
    } else {
      this[permission.id] = state
    }
  }

  /**
   * Returns decision for the given `request` in the given `context`.
   */
  open fun getDecision(
    context: Context,
    request: AbstractPermissionRequest,
  ): PermissionDecision {
    // A policy decision wins outright, before any composite or per-permission logic.
    effectivePolicy?.getDecision(context, request)?.let { return it }
    when (request) {
      is CompositePermissionRequest -> {
        when (request.allOf) {
          true -> {
            // All-of: the first part that is not approved decides the whole request.
            for (r in request.requests) {
              val decision = getDecision(context, r)
              if (decision !is PermissionDecision.Approved) {
                return decision
              }
            }
            return PermissionDecision.APPROVED
          }
          false -> {
            // Any-of: any denial returns at once; otherwise the last approved part wins, and with
            // no approvals the result stays Ask.
            var decision: PermissionDecision = PermissionDecision.Ask
            for (r in request.requests) {
              val d = getDecision(context, r)
              when(d) {
                is PermissionDecision.Approved -> decision = d
                is PermissionDecision.Denied -> return d
                else -> {}
              }
            }
            return decision
          }
        }
      }
      else -> {
      }
    }

    // Permissions are tried in order, and the first match that yields a decision is returned; for
    // each permission a policy decision takes precedence over its stored state.
    for (permission in request.associatedPermissions(context)) {
      effectivePolicy?.getDecision(context, permission)?.let { return it }
      val state = getPermissionState(permission)
      val decision = permission.match(context, request, state)
      if (decision != null) {
        return decision
      }
    }
    return PermissionDecision.ASK
  }

  /**
   * Returns permission request that is not approved yet for the given `request` in the given
   * `context`.
   */
  open fun getMissing(
    context: Context,
    request: AbstractPermissionRequest,
  ): PermissionRequest? {
    if (getDecision(context, request) is PermissionDecision.Approved) {
      return null
    }
    when (request) {
      is CompositePermissionRequest -> {
        when (request.allOf) {
          true -> {
            val missing = request.requests.filter { getDecision(context, it) !is PermissionDecision.Approved }
            // A single missing part is returned unwrapped, while several are re-wrapped as a new
            // all-of request.
            return if (missing.size == 1) missing[0] else requestAllOf(*missing.toTypedArray())
          }
          false -> {
            val missing = request.requests.filter { getDecision(context, it) !is PermissionDecision.Approved }
            return if (missing.size == 1) missing[0] else requestAnyOf(*missing.toTypedArray())
          }
        }
      }
    }

    // A request that is neither composite nor approved is returned whole as the missing part.
    return request
  }

  /**
   * Returns a copy of [PermissionSettings] layered on top of this one, with the listed [granted]
   * permissions switched to their allowed state and the [denied] ones to their denied state.
   */
  fun withPermissions(granted: List<Permission>, denied: List<Permission> = listOf()): PermissionSettings {
    // The denied map is added second, so a permission in both lists ends up denied.
    val idToState : MutableMap<String, PermissionState> =
    (granted.associate { it.id to it.toAllowedState() } + denied.associate { it.id to it.toDeniedState() }).toMutableMap()
    val parent = this
    // The layer has no policy of its own, so its effectivePolicy comes from this object.
    return object : PermissionSettings(idToState, parent, project = project) {
      override val saveTarget: PermissionSettings
        get() = parent

      /** Sets [PermissionState] of [permission] to [state]. */
      override operator fun set(permission: Permission, state: PermissionState?) {
        // The write goes to the parent first and then to this layer, so it shows at once and is
        // persisted by store.
        parent[permission] = state
        super.set(permission, state)
      }

      override operator fun set(permissionId: String, state: PermissionState?) {
        parent[permissionId] = state
        super.set(permissionId, state)
      }
    }
  }

  open val saveTarget: PermissionSettings = this

  /**
   * Only idToState and parent are used, so policy and project do not affect equality or the hash.
   */
  override fun hashCode(): Int {
    var result = idToState.hashCode()
    result = 31 * result + (parent?.hashCode() ?: 0)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PermissionSettings) return false
    return idToState == other.idToState && parent == other.parent
  }

  /** Returns [PermissionState] for a given [permission]. */
  fun getPermissionState(permission: Permission): PermissionState {
    return this[permission] ?: permission.defaultState
  }

  override fun toString(): String = idToState.toString()

  companion object {
    fun getPermissionSettings(project: Project? = null): PermissionSettings {
      return PermissionPersistence.instance.loadPermissionSettings(project = project)
    }
  }

  /**
   * This persists saveTarget, so on a withPermissions layer it stores the parent without the
   * temporary grants.
   */
  fun store() = PermissionPersistence.instance.storePermissionSettings(saveTarget)
}
