package com.android.studio.ml.vcs

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diff.impl.patch.UnifiedDiffWriter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.vcs.commit.CommitWorkflowUi

/** The code changes of the commit UI, as the assistant sees them. */
@Service(Service.Level.PROJECT)
class CodeChangeService(private val project: Project) {
  /** The changes the commit includes; a new file counts as an added change. */
  fun getChanges(commitWorkflow: CommitWorkflowUi): List<Change> =
    commitWorkflow.includedChanges +
      commitWorkflow.includedUnversionedFiles.map { file ->
        Change(null, ContentRevision(file) { file.ioFile.readText() })
      }

  /** The changes the commit includes whose files no `.aiexclude` file keeps from the assistant. */
  fun getAllowedChanges(commitWorkflow: CommitWorkflowUi): List<Change> {
    val aiExcludeService = AiExcludeService.getInstance(project)
    return getChanges(commitWorkflow).filterNot { change ->
      listOfNotNull(change.beforeRevision, change.afterRevision).any {
        aiExcludeService.isFileExcluded(it.file.ioFile.toPath())
      }
    }
  }

  /** The unified diff of [changes], with paths relative to the project folder. */
  fun buildDiff(changes: List<Change>): String = UnifiedDiffWriter.write(project, changes)

  companion object {
    /** The service of [project]. */
    fun getInstance(project: Project): CodeChangeService = project.service()
  }
}
