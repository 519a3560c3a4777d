// Host stand-in: the IDE's VcsFullCommitDetails, of which the message is used.
package com.intellij.vcs.log

/** A commit with its full message. */
class VcsFullCommitDetails(val id: CommitId, val fullMessage: String)
