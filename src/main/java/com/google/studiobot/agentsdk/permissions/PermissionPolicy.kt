package com.google.studiobot.agentsdk.permissions

/**
 * A policy that decides before any stored [PermissionState] is looked at. A null decision leaves
 * the request to the settings.
 */
interface PermissionPolicy {
  /** Returns the decision for [permission], or null to fall back to its stored state. */
  fun getDecision(context: PermissionChecker.Context, permission: Permission): PermissionDecision?

  /** Returns the decision for [request], or null to fall back to the settings. */
  fun getDecision(context: PermissionChecker.Context, request: PermissionRequest): PermissionDecision?
}
