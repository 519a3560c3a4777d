// Host stand-in: the IDE's commit UI for a git repository: every change of `git status` is
// included.
package git4idea.commit

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.vcs.commit.AmendCommitHandler
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.commit.CommitWorkflowHandler
import com.intellij.vcs.commit.CommitWorkflowUi
import git4idea.commands.Git
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** The commit UI of the git repository holding [project]. */
class GitCommitWorkflow(project: Project) : CommitWorkflowUi, CommitWorkflowHandler {
  private val root: Path =
    Paths.get(Git.run(project.baseDir, "rev-parse", "--show-toplevel").trim())
  private val status: List<List<String>> = readStatus()

  override val commitMessageUi: CommitMessageUi = CommitMessage()

  /**
   * Read once when the object is built and never updated, unlike the IDE's commit UI, whose
   * included changes follow what the user ticks in the changes tree.
   */
  override val includedChanges: List<Change> =
    status
      .filter { it[0] != "??" }
      .map { entry ->
        val (code, path) = entry
        val before = entry.getOrNull(2) ?: path
        Change(
          if ('A' in code) null else ContentRevision(filePath(before)) { headContent(before) },
          if ('D' in code) null
          else ContentRevision(filePath(path)) { Files.readString(root.resolve(path)) },
        )
      }

  override val includedUnversionedFiles: List<FilePath> =
    status.filter { it[0] == "??" }.map { filePath(it[1]) }

  override val amendCommitHandler: AmendCommitHandler =
    object : AmendCommitHandler {
      override val isAmendCommitModeSupported = true
      override var isAmendCommitMode = false
    }

  /** `git status` as [code, path] or, for renames, [code, new path, old path]. */
  private fun readStatus(): List<List<String>> {
    val words = Git.run(root, "status", "--porcelain=v1", "-z", "-uall").split('\u0000').iterator()
    val entries = mutableListOf<List<String>>()
    while (words.hasNext()) {
      val word = words.next()
      if (word.length < 4) continue
      val code = word.substring(0, 2)
      entries +=
        if ('R' in code) listOf(code, word.substring(3), words.next())
        else listOf(code, word.substring(3))
    }
    return entries
  }

  private fun filePath(path: String) = FilePath(root.resolve(path))

  private fun headContent(path: String): String? = runCatching {
    Git.run(root, "show", "HEAD:$path")
  }.getOrNull()
}
