// Host stand-in: the IDE's VcsLogData, the commits of a repository and their details.
package com.intellij.vcs.log.data

import java.nio.file.Path

/** The log of the repository at [root]. */
class VcsLogData(root: Path) {
  /** The commits, newest first. */
  val storage: VcsLogStorage = VcsLogStorage(root)

  /** Loads the details of commits. */
  val commitDetailsGetter: CommitDetailsGetter = CommitDetailsGetter(root)
}
