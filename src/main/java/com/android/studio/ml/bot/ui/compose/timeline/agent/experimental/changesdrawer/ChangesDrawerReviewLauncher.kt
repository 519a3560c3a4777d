package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** Starts a review of the files an agent session changed, from the changes drawer. */
interface ChangesDrawerReviewLauncher {
  /** Whether reviews can be started. */
  fun isEnabled(): Boolean

  /** Reviews [files], the changes of the agent session [sessionId]. */
  fun launchReview(sessionId: String, project: Project, files: List<FileToReview>)

  /** A changed file. */
  sealed interface FileToReview

  /** A file the session created. */
  class AddedFile(val virtualFile: VirtualFile) : FileToReview

  /** A file the session deleted, with its content before. */
  class DeletedFile(val path: Path?, val virtualFile: VirtualFile?, val originalContents: String) :
    FileToReview

  /** A file the session changed, with its content before. */
  class ModifiedFile(val virtualFile: VirtualFile, val originalContents: String) : FileToReview

  companion object {
    /** The registered launchers. */
    val EP_NAME: ExtensionPointName<ChangesDrawerReviewLauncher> =
      ExtensionPointName.create("com.android.studio.ml.changesDrawerReviewLauncher")
  }
}
