// Host stand-in: the IDE's CommitWorkflowUi, the commit UI with the changes picked for commit.
package com.intellij.vcs.commit

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change

/** The commit UI: the message field and the changes and new files included in the commit. */
interface CommitWorkflowUi {
  val commitMessageUi: CommitMessageUi
  val includedChanges: List<Change>
  val includedUnversionedFiles: List<FilePath>
}
