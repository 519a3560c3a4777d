/*
 * Turns the changes drawer's files to review into FileChange records and opens them as one review
 * session through ChangeReviewSessionManager. launchReview hands createSession a lambda that maps
 * each file through toFileChange, which branches on added, deleted or modified files and builds a
 * diff from original and current text. A file whose document can't be found is dropped rather than
 * failing the session.
 */
package com.google.tools.aiplugin.editor.changereview.actions

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.ChangesDrawerReviewLauncher
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Paths

class AgentDrawerLauncher : ChangesDrawerReviewLauncher {
  /**
   * Uses the same change-review agent flag that RunChangeReviewForPendingChangesAction checks in
   * update.
   */
  override fun isEnabled(): Boolean = StudioBotFlags.getInstance().isChangeReviewAgentEnabled

  override fun launchReview(
    sessionId: String,
    project: Project,
    files: List<ChangesDrawerReviewLauncher.FileToReview>,
  ) {
    val manager = ChangeReviewSessionManager.getInstance(project)
    // The mapping runs inside the lambda because toFileChange suspends for read actions;
    // mapNotNull can leave the session with fewer changes than files passed in.
    manager.createSession { files.mapNotNull { toFileChange(it, sessionId) } }
  }

  /** Returns null when the current document of an added or modified file can't be found. */
  private suspend fun toFileChange(
    review: ChangesDrawerReviewLauncher.FileToReview,
    sessionId: String,
  ): FileChange? {
    return when (review) {
      is ChangesDrawerReviewLauncher.AddedFile -> {
        // Document access needs a read action; when the document is missing, the error is logged
        // and return null exits toFileChange itself, not just this branch.
        val text = readAction { review.virtualFile.findDocument()?.text } ?: run {
          Logger.getInstance(ChangesDrawerReviewLauncher.AddedFile::class.java).error("Added file should not have missing document")
          return null
        }
        // Prefers the NIO path and falls back to building one from the virtual file's path string.
        val path = review.virtualFile.toNioPathOrNull() ?: Paths.get(review.virtualFile.path)
        // No original contents, paired with isNewFile = true, describes the file as created.
        val diff = getDiffInfo(null, text)
        FileChange(
          sessionId = sessionId,
          path = path,
          virtualFile = review.virtualFile,
          diffInfo = diff,
          isNewFile = true,
        )
      }
      is ChangesDrawerReviewLauncher.DeletedFile -> {
        // The virtual file may be null for a deleted file, so the path comes from the review's own
        // path first, then from the virtual file.
        val path = review.path
          ?: review.virtualFile?.toNioPathOrNull()
          ?: Paths.get(review.virtualFile?.path ?: "")
        // No document is read here, so this branch never returns null.
        val diff = getDiffInfo(review.originalContents, null)
        FileChange(
          sessionId = sessionId,
          path = path,
          virtualFile = review.virtualFile,
          diffInfo = diff,
          isNewFile = false,
          isDeleted = true,
        )
      }
      is ChangesDrawerReviewLauncher.ModifiedFile -> {
        val text = readAction { review.virtualFile.findDocument()?.text } ?: run {
          Logger.getInstance(ChangesDrawerReviewLauncher.ModifiedFile::class.java).error("Modified file should not have missing document")
          return null
        }
        val path = review.virtualFile.toNioPathOrNull() ?: Paths.get(review.virtualFile.path)
        val diff = getDiffInfo(review.originalContents, text)
        FileChange(
          sessionId = sessionId,
          path = path,
          virtualFile = review.virtualFile,
          diffInfo = diff,
          isNewFile = false,
        )
      }
    }
  }
}
