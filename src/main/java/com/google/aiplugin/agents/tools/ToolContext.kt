package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.InvocationContext

/**
 * What a tool call works with.
 *
 * @param userApprovalProvider where the user's approval of the call comes from, or null when the
 *   call is not approved by hand.
 */
class ToolContext(
  val invocationContext: InvocationContext,
  val userApprovalProvider: UserApprovalProvider? = null,
) {
  /** The project the call works on. */
  val project
    get() = invocationContext.project

  /** Decides which actions of the call are allowed. */
  val permissions
    get() = invocationContext.permissions

  /** Where the call keeps files. */
  val sessionStorage
    get() = invocationContext.sessionStorage

  /** Where the tools of the top-level run keep files. */
  val rootSessionStorage
    get() = invocationContext.rootSessionStorage
}
