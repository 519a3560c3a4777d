// Host stand-in: the IDE's VcsDataKeys, the VCS values of an action's data context.
package com.intellij.openapi.vcs

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.vcs.commit.CommitWorkflowHandler
import com.intellij.vcs.commit.CommitWorkflowUi

/** Keys of VCS values in a data context. */
object VcsDataKeys {
  @JvmField
  val COMMIT_WORKFLOW_UI: DataKey<CommitWorkflowUi> = DataKey.create("Vcs.CommitWorkflowUi")

  @JvmField
  val COMMIT_WORKFLOW_HANDLER: DataKey<CommitWorkflowHandler> =
    DataKey.create("Vcs.CommitWorkflowHandler")
}
