// Host stand-in: the IDE's VcsLogManager, owner of the log data of a repository.
package com.intellij.vcs.log.impl

import com.intellij.vcs.log.data.VcsLogData
import java.nio.file.Path

/** Holds the log data of the repository at [root]. */
class VcsLogManager(private val root: Path) {
  fun getDataManager(): VcsLogData? = VcsLogData(root)
}
