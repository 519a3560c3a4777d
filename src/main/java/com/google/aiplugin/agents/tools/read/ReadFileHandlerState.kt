package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.intellij.openapi.vfs.VirtualFile

/** The state of a read_file call. */
sealed interface ReadFileHandlerState : ToolStateWithApproval {
  /** Before the file is looked up. */
  data object Initializing : ReadFileHandlerState {
    override val approvalStatus: ApprovalStatus? = null
  }

  /** The file [fileInfo] was found and is about to be read. */
  data class Invoked(
    val fileInfo: ToolFileInfo,
    override val approvalStatus: ApprovalStatus? = null,
  ) : ReadFileHandlerState

  /** The file was read: its [text], or for an image its [blob]. */
  data class Read(
    val virtualFile: VirtualFile,
    val fileInfo: ToolFileInfo,
    val text: String,
    val blob: Blob?,
    override val approvalStatus: ApprovalStatus?,
  ) : ReadFileHandlerState

  /** The file could not be read, for [status]. */
  data class Error(val fileInfo: ToolFileInfo, val status: ToolExecutionStatus) :
    ReadFileHandlerState {
    override val approvalStatus: ApprovalStatus? = null
  }
}
