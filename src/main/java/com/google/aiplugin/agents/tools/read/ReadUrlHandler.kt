/*
 * Sealed handler contract pairing parsed ReadUrlArgsV1 with an approval provider.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.SettableApprovalProvider

/**
 * Being sealed, direct implementations must share this module and package.
 */
sealed interface ReadUrlHandler : ToolHandlerWithApproval {
  val args: ReadUrlArgsV1

  override val approvalProvider: SettableApprovalProvider?
}
