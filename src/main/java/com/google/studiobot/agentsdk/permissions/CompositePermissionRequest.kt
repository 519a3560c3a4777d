package com.google.studiobot.agentsdk.permissions

/**
 * Several [requests] at once: approved when all of them are ([allOf]) or when any one is.
 */
class CompositePermissionRequest(
  val requests: List<AbstractPermissionRequest>,
  val allOf: Boolean,
) : AbstractPermissionRequest() {
  override fun displayName(): String = requests.joinToString(if (allOf) "\nand " else "\nor ") { it.displayName() }

  override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> =
    requests.flatMap { it.associatedPermissions(context) }.distinct()

  /** Asks for the first request; the checker asks for the others one by one. */
  override fun getApprovalOptions(
    context: PermissionChecker.Context,
    brief: Boolean,
  ): PermissionRequest.ApprovalOptions = requests.first().getApprovalOptions(context, brief)

  override fun equals(other: Any?): Boolean =
    other is CompositePermissionRequest && allOf == other.allOf && requests == other.requests

  override fun hashCode(): Int = 31 * requests.hashCode() + allOf.hashCode()
}

/** A request approved only when all of [requests] are. */
fun requestAllOf(vararg requests: AbstractPermissionRequest): CompositePermissionRequest =
  CompositePermissionRequest(requests.toList(), allOf = true)

/** A request approved when any one of [requests] is. */
fun requestAnyOf(vararg requests: AbstractPermissionRequest): CompositePermissionRequest =
  CompositePermissionRequest(requests.toList(), allOf = false)
