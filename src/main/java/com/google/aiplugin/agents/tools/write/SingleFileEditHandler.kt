package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import kotlinx.coroutines.flow.StateFlow

/** A handler of a tool call that edits, creates or deletes one file, shown as the file's diff. */
interface SingleFileEditHandler : ToolHandlerWithApproval {
  /** The name of the tool. */
  val toolName: String

  /** The arguments of the call. */
  val args: Any

  override val state: StateFlow<SingleFileEditHandlerState>

  override val approvalProvider: SettableApprovalProvider?
    get() = null
}
