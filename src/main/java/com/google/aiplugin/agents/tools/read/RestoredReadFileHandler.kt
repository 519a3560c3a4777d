/*
 * Rebuilds the UI view of a finished read_file call from saved data. Its state is set once and
 * never changes, and no approval can be asked. Clicking the file opens it at the requested start
 * line, and running the handler throws.
 */
package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A [ReadFileToolHandlerV1] that shows an earlier read_file call of a loaded conversation: the
 * file [fileInfo] (null when it is gone) and how the call ended, [executionStatus]. It is never
 * run.
 */
class RestoredReadFileHandler(
  fileInfo: ToolFileInfo?,
  executionStatus: ToolExecutionStatus,
  private val project: Project,
  private val localFileSystem: VirtualFileSystem,
  override val args: ReadFileToolV1.Args,
) : ReadFileToolHandlerV1 {
  override val state: StateFlow<ReadFileHandlerState> =
    MutableStateFlow(
      when {
        // Without file info the call shows as initializing, and with an error status as an error.
        // Otherwise it shows as an auto-approved Invoked state, not Read, because no VirtualFile
        // or text is available here.
        fileInfo == null -> ReadFileHandlerState.Initializing
        executionStatus.isError -> ReadFileHandlerState.Error(fileInfo, executionStatus)
        else -> ReadFileHandlerState.Invoked(fileInfo, ApprovalStatus.AutoApproved)
      }
    )

  override val approvalProvider: SettableApprovalProvider? = null

  /**
   * Navigation uses the stored argument path rather than fileInfo, so it is offered even when
   * fileInfo was null.
   */
  override val onFileClick: () -> Unit = {
    navigateToPath(project, args.absolutePath, args.startLine, localFileSystem, false)
  }

  override suspend fun handle(): Response? {
    throw IllegalStateException("RestoredReadFileHandler should not be invoked")
  }
}
