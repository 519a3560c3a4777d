// Host stand-in: the IDE's VcsProjectLog, the VCS log of a project, here read from git.
package com.intellij.vcs.log.impl

import com.intellij.openapi.project.Project
import git4idea.commands.Git

/** The VCS log of a project. */
class VcsProjectLog {
  companion object {
    /** The log manager once the log is ready, or null when the project is not under git. */
    suspend fun awaitLogIsReady(project: Project): VcsLogManager? =
      if (Git.isRepository(project.baseDir)) VcsLogManager(project.baseDir) else null
  }
}
