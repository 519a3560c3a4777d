package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import kotlinx.coroutines.flow.StateFlow

/** A handler of a read_file call, shown as the file that was read. */
interface ReadFileToolHandlerV1 : ToolHandlerWithApproval {
  /** The arguments of the call. */
  val args: ReadFileToolV1.Args

  override val state: StateFlow<ReadFileHandlerState>

  override val approvalProvider: SettableApprovalProvider?

  /** Opens the file the user clicked. */
  val onFileClick: () -> Unit
}
