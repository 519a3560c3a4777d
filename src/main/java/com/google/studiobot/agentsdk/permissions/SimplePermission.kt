/*
 * Models a permission that is granted or refused as one unit, with an optional detail shown to the
 * user. match answers only a SimplePermissionRequest for the same id, using the stored state's
 * decision. The nested request builds the approval prompt with four options; two of them also save
 * an always or never state through the checker. Two requests for the same permission and detail
 * compare equal.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum

/** A permission that is approved, denied or asked for as a whole. */
class SimplePermission(
  id: String,
  displayName: String,
  hint: String = "",
  icon: ToolIconEnum = ToolIconEnum.GENERIC,
  override val defaultState: PermissionState = PermissionState.STATE_ASK,
) : Permission(id, displayName, hint, icon) {

  /** A request for this permission; [detail], such as a URL, is shown to the user. */
  fun request(detail: String? = null): SimplePermissionRequest = SimplePermissionRequest(this, detail)

  override fun match(
    context: PermissionChecker.Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? {
    // Any other request type or permission id gives null, meaning this permission does not decide
    // the request.
    if (request !is SimplePermissionRequest || request.permission.id != id) return null
    // A state that is not a SimplePermissionState, or one whose decision is ASK, also gives null.
    return (state as? SimplePermissionState)?.decision?.takeIf { it != PermissionDecision.ASK }
  }

  /** A request for [permission], about [detail] if given. */
  class SimplePermissionRequest(val permission: SimplePermission, val detail: String?) :
    AbstractPermissionRequest() {
    override fun displayName(): String =
      "The agent wants permission to: ${permission.displayName}${detail?.let { " ($it)" } ?: ""}"

    override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> =
      listOf(permission)

    override fun getApprovalOptions(
      context: PermissionChecker.Context,
      brief: Boolean,
    ): PermissionRequest.ApprovalOptions =
      ApprovalOptionsImpl(
        context.project,
        this,
        permission,
        context.checker,
        permission.icon,
        buildString {
          // The brief form says "also" and leaves out the hint appended below.
          append(if (brief) "The agent also needs permission to: " else "The agent needs your permission to: ")
          append("**${permission.displayName}**")
          detail?.let { append(" (`$it`)") }
          append(".")
          appendRationale(context)
          // The hint goes on its own line as a question: a hint "Open the browser" ends the text
          // with "Open the browser?".
          if (!brief && permission.hint.isNotEmpty()) {
            appendLine()
            append("${permission.hint}?")
          }
        },
        options = listOf(
          ApprovalOptionImpl("Allow", "Allow this once, but ask again next time", true) {
            PermissionDecision.APPROVED
          },
          ApprovalOptionImpl("Cancel and do not allow", "Don't allow this time, but ask again next time") {
            PermissionDecision.DENIED
          },
          ApprovalOptionImpl("Always allow", "Always allow this, so don't ask again") {
            // Besides approving this call, saves STATE_APPROVED, so later calls to match approve
            // without asking.
            context.checker.updateState(permission) { PermissionState.STATE_APPROVED }
            PermissionDecision.APPROVED
          },
          ApprovalOptionImpl("Never allow", "Never allow this, so don't ask again") {
            // Saves STATE_DENIED, so later calls to match deny without asking.
            context.checker.updateState(permission) { PermissionState.STATE_DENIED }
            PermissionDecision.DENIED
          },
        ),
      )

    override fun equals(other: Any?): Boolean =
      other is SimplePermissionRequest && permission.id == other.permission.id && detail == other.detail

    /**
     * Uses the same fields as equals; a null detail hashes to 0, so the result is then 31 times
     * the id's hash.
     */
    override fun hashCode(): Int = 31 * permission.id.hashCode() + detail.hashCode()
  }
}
