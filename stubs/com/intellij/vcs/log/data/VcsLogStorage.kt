// Host stand-in: the IDE's VcsLogStorage, the commit ids of a repository, from `git log`.
package com.intellij.vcs.log.data

import com.intellij.vcs.log.CommitId
import git4idea.commands.Git
import java.nio.file.Path
import java.util.function.Predicate

/** The commits of the repository at [root]. */
class VcsLogStorage(private val root: Path) {
  /** Passes the commits, newest first, to [consumer] until it returns false. */
  fun iterateCommits(consumer: Predicate<in CommitId>) {
    val hashes = runCatching {
      Git.run(root, "log", "--format=%H").lines()
    }.getOrDefault(emptyList())
    for (hash in hashes.filter { it.isNotBlank() }) {
      if (!consumer.test(CommitId(hash, root))) return
    }
  }
}
