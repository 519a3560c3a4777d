package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.android.studio.ml.SmlMetadata
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.navigateToPath
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the card of the file edit call [toolCallId] run by [editFileHandler]: the user's decision
 * on the edit, the file link and the diff viewer; [metadata] tells which model and turn the
 * decisions are reported for.
 */
internal class SingleFileEditToolController(
  val editFileHandler: SingleFileEditHandler,
  private val toolCallId: String,
  private val metadata: SmlMetadata,
  private val coroutineScope: CoroutineScope,
) {
  /** Sets the user's decision on the edit on the handler's approval provider. */
  val approvalController = ApprovalController()

  /** The user's decision on an edit, handed to the handler waiting for it. */
  inner class ApprovalController {
    private val provider: SettableApprovalProvider?
      get() = editFileHandler.approvalProvider

    /** The user accepted the edit. */
    fun onManualApproval() {
      provider?.setApprovalStatus(ApprovalStatus.ManuallyApproved)
    }

    /** The user declined the edit. */
    fun onRejection() {
      provider?.setApprovalStatus(ApprovalStatus.Rejected)
    }

    /** The user lets edits through without asking; this one is accepted so. */
    fun onEnableAutoApprove() {
      provider?.setApprovalStatus(ApprovalStatus.AutoApproved)
    }
  }

  /** Reports that the user accepted the edit. */
  fun reportManuallyAccepted() = report("accepted")

  /** Reports that the user declined the edit. */
  fun reportRejected() = report("declined")

  /** Shows [oldText] against [newText] of [file] in the diff viewer. */
  fun openInDiffView(project: Project, file: VirtualFile, oldText: String, newText: String) {
    coroutineScope.launch(Dispatchers.Default) {
      val contents = DiffContentFactory.getInstance()
      val request =
        SimpleDiffRequest(
          file.name,
          contents.create(project, oldText, file.fileType),
          contents.create(project, newText, file.fileType),
          null,
          null,
        )
      withContext(Dispatchers.EDT) { DiffManager.getInstance().showDiff(project, request) }
    }
  }

  /** Opens [file] at [line] (0-based; -1 for its start); the [column] is not kept. */
  @Suppress("UNUSED_PARAMETER")
  fun onFilePathClicked(project: Project, file: VirtualFile, line: Int, column: Int) {
    coroutineScope.launch(Dispatchers.EDT) {
      navigateToPath(project, file.path, if (line < 0) -1 else line + 1)
    }
  }

  private fun report(decision: String) {
    thisLogger().info("File edit $toolCallId of ${editFileHandler.toolName} $decision ($metadata)")
  }
}
