// Host stand-in: the IDE's CommitDetailsGetter, commit details read with `git show`.
package com.intellij.vcs.log.data

import com.intellij.vcs.log.CommitId
import com.intellij.vcs.log.VcsFullCommitDetails
import git4idea.commands.Git
import java.nio.file.Path

/** Loads commit details of the repository at [root]. */
class CommitDetailsGetter(private val root: Path) {
  /** The details of [commit]. */
  fun getCommitDetails(commit: CommitId): VcsFullCommitDetails =
    VcsFullCommitDetails(commit, Git.run(root, "show", "-s", "--format=%B", commit.hash).trimEnd())
}
