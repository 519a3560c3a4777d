/*
 * Collects file changes in a coroutine of the service's scope, wraps them in a ChangeReviewState,
 * adds it to sessions and gives it to ChangeReviewAgent. It then writes the review as Markdown to
 * the first unused numbered file under the IDE system directory and opens that file in an editor.
 * The review is shown only after startAgent returns, so the saved text is whatever the agent has
 * put into the state by then.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgent
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Starts the change reviews of a project and shows each one once it is written. */
@Service(Service.Level.PROJECT)
class ChangeReviewSessionManager(private val project: Project, private val scope: CoroutineScope) {
  /** True while the changes of a new review are being collected. */
  @Volatile
  var isCreatingSession: Boolean = false
    private set

  /** The reviews of this project, oldest first. */
  val sessions: MutableList<ChangeReviewState> = CopyOnWriteArrayList()

  /** Reviews the file changes [action] collects. */
  fun createSession(action: suspend () -> List<FileChange>) {
    // This is set before the launch, so a caller that reads the flag right after createSession
    // returns already sees true.
    isCreatingSession = true
    scope.launch {
      val state =
        try {
          ChangeReviewState(action())
        } finally {
          isCreatingSession = false
        }
      // The state is added only after action succeeds. If action throws, the coroutine ends in the
      // finally, and nothing is stored or shown.
      sessions += state
      ChangeReviewAgent(project).startAgent(state)
      show(state)
    }
  }

  /** Opens the review of [state] as a Markdown file, or tells why there is none. */
  private suspend fun show(state: ChangeReviewState) {
    val data = state.changeReviewData
    // A review that ended with an error but has some data is still written after the warning. Only
    // a missing review stops here.
    if (data == null || state.generationProgress == ReviewGenerationProgress.COMPLETE_WITH_ERROR) {
      Notification(
          "Gemini",
          "",
          ChangeReviewBundle.message("change.review.failed"),
          NotificationType.WARNING,
        )
        .notify(project)
      if (data == null) return
    }
    // This takes the first name not on disk. For example, with review-1.md and review-2.md
    // present, it picks review-3.md.
    val file =
      generateSequence(1) { it + 1 }
        .map { PathManager.getSystemDir().resolve("change-reviews/review-$it.md") }
        .first { !Files.exists(it) }
    Files.createDirectories(file.parent)
    Files.writeString(file, data.toMarkdown())
    Notification(
        "Gemini",
        "",
        ChangeReviewBundle.message("change.review.done", file),
        NotificationType.INFORMATION,
      )
      .notify(project)
    // The file was written through java.nio, so the virtual file system is refreshed to find it,
    // and the editor is opened on the EDT.
    withContext(Dispatchers.EDT) {
      LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file)?.let {
        FileEditorManager.getInstance(project).openFile(it, true)
      }
    }
  }

  companion object {
    fun getInstance(project: Project): ChangeReviewSessionManager = project.service()
  }
}
