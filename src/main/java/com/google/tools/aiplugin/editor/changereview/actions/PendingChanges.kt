/*
 * Turns the changes the commit UI includes into FileChange records tagged with sessionId. It reads
 * revision contents on Dispatchers.IO to build each diff.
 */
package com.google.tools.aiplugin.editor.changereview.actions

import com.android.studio.ml.vcs.CodeChangeService
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.intellij.openapi.project.Project
import com.intellij.vcs.commit.CommitWorkflowUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The changes and new files the commit UI includes, as file changes of the session [sessionId]. */
internal suspend fun createPendingChangesSession(
  project: Project,
  commitWorkflowUi: CommitWorkflowUi,
  sessionId: String,
): List<FileChange> =
  withContext(Dispatchers.IO) {
    CodeChangeService.getInstance(project).getChanges(commitWorkflowUi).map { change ->
      val revision = change.afterRevision ?: change.beforeRevision!!
      // The path comes from the after revision, or from the before revision for a deleted file. A
      // missing before revision marks a new file and a missing after revision marks a deletion.
      // The missing side's content is passed as null to getDiffInfo.
      FileChange(
        sessionId = sessionId,
        path = revision.file.ioFile.toPath(),
        virtualFile = change.virtualFile,
        diffInfo = getDiffInfo(change.beforeRevision?.content, change.afterRevision?.content),
        isNewFile = change.beforeRevision == null,
        isDeleted = change.afterRevision == null,
      )
    }
  }
