package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project

/** Base of the permission requests: they know their permissions and how to ask for them. */
abstract class AbstractPermissionRequest : PermissionRequest {
  /** The permissions that can decide this request, in the order they are consulted. */
  abstract fun associatedPermissions(context: PermissionChecker.Context): List<Permission>

  /**
   * Returns the question to put to the user. [brief] is set when the question follows another
   * one.
   */
  abstract fun getApprovalOptions(
    context: PermissionChecker.Context,
    brief: Boolean = false,
  ): PermissionRequest.ApprovalOptions

  /** Returns why the user is being asked, or null if there is nothing to add. */
  open fun createRequestRationale(context: PermissionChecker.Context): String? = null

  /** Appends the rationale, if any, as its own paragraph. */
  protected fun StringBuilder.appendRationale(context: PermissionChecker.Context) {
    createRequestRationale(context)?.let {
      append("\n\n")
      append(it)
    }
  }

  override fun toString(): String = displayName()

  /** The question for [request], which choosing an option settles. */
  class ApprovalOptionsImpl(
    val project: Project,
    val request: AbstractPermissionRequest,
    /** The permission the options update, if any. */
    val permission: Permission?,
    checker: PermissionChecker,
    override val icon: ToolIconEnum,
    override val question: String,
    override val onUrlClick: ((String) -> Unit)? = null,
    override val options: List<ApprovalOptionImpl>,
  ) : PermissionRequest.ApprovalOptions {
    /** The checker whose settings the options update. */
    val permissionChecker: PermissionChecker = checker
  }

  /** An answer that runs [choose] when selected. */
  class ApprovalOptionImpl(
    override val optionName: String,
    override val description: String,
    override val isDefault: Boolean = false,
    override val checkboxes: List<CheckboxImpl> = emptyList(),
    private val choose: (ApprovalOptionImpl) -> PermissionDecision,
  ) : PermissionRequest.ApprovalOption {
    override fun select(): PermissionDecision = choose(this)
  }

  /** A choice whose [action] runs when its option is selected while it is ticked. */
  class CheckboxImpl(
    override val label: String,
    override var checked: Boolean = false,
    val action: () -> Unit,
  ) : PermissionRequest.Checkbox
}
