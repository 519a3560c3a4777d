// Host stand-in: the IDE's AmendCommitHandler.
package com.intellij.vcs.commit

/** Whether the commit amends the last commit. */
interface AmendCommitHandler {
  val isAmendCommitModeSupported: Boolean
  var isAmendCommitMode: Boolean
}
