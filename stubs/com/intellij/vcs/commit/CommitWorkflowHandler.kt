// Host stand-in: the IDE's CommitWorkflowHandler, the logic behind the commit UI.
package com.intellij.vcs.commit

/** Drives a commit. */
interface CommitWorkflowHandler {
  val amendCommitHandler: AmendCommitHandler
}
