// Host stand-in: the IDE's CommitId, a commit hash in a repository.
package com.intellij.vcs.log

import java.nio.file.Path

/** The commit [hash] of the repository at [root]. */
data class CommitId(val hash: String, val root: Path)
