package com.android.studio.ml.vcs.action

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.log.CommitId
import com.intellij.vcs.log.data.CommitDetailsGetter
import java.util.function.Predicate
import javax.swing.JComponent
import kotlinx.coroutines.Job

/** A running commit message generation, and the loading text to restore when it ends. */
internal class LoadingJob(val job: Job, val oldLoadingText: String?)

/** Collects the messages of the newest commits, at most [limit] of them. */
internal class CommitMessageCollector(
  private val detailsGetter: CommitDetailsGetter,
  private val limit: Int = 10,
) : Predicate<CommitId> {
  /** The messages collected, newest first. */
  val messages = mutableListOf<String>()

  override fun test(commit: CommitId): Boolean {
    messages += detailsGetter.getCommitDetails(commit).fullMessage
    return messages.size < limit
  }
}

/** The text field of the commit message UI, or null when the UI has none. */
internal fun getTextField(commitMessageUi: CommitMessageUi): JComponent? =
  (commitMessageUi as? CommitMessage)?.editorField

/** The loading panel around the commit message field, or null when the UI has none. */
internal fun getLoadingPanel(commitMessageUi: CommitMessageUi): JBLoadingPanel? =
  (commitMessageUi as? CommitMessage)?.loadingPanel

/** Hides the loading layer of [panel] at once. */
internal fun hideLoadingLayer(panel: JBLoadingPanel) = panel.stopLoading()

/** Tells the user [message] in a notification. */
internal fun notify(project: Project, message: String, type: NotificationType) =
  Notification("Gemini", "Commit message", message, type).notify(project)

/**
 * The prompt asking for a commit message for [changeDiff], written in the style of
 * [sampleCommitMessages].
 */
internal fun buildPromptText(sampleCommitMessages: String, changeDiff: String): String =
  buildString {
    appendLine("Write a commit message for the following change.")
    appendLine(
      "Reply with the commit message only: a short summary line, a blank line, then a body " +
        "that explains what changed and why, with lines of at most 72 characters."
    )
    if (sampleCommitMessages.isNotEmpty()) {
      appendLine("Follow the style of these recent commit messages of the project:")
      appendLine(sampleCommitMessages)
    }
    appendLine("The change, as a unified diff:")
    append(changeDiff)
  }
