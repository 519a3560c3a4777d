package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.studiobot.agentsdk.tools.CriticIssue
import com.intellij.openapi.project.Project
import java.awt.image.BufferedImage
import java.io.File

/** The state of a call that edits one file. */
sealed interface SingleFileEditHandlerState : ToolStateWithApproval {
  override val approvalStatus: ApprovalStatus?
    get() = null

  /** Before the call starts. */
  data object Initializing : SingleFileEditHandlerState

  /** The call started on [file], shown as [displayName]. */
  data class Invoked(val file: File, val project: Project, val displayName: String? = null) :
    SingleFileEditHandlerState

  /** The call failed with [message]. */
  data class Error(
    val file: File,
    val message: String,
    val project: Project,
    val displayName: String? = null,
  ) : SingleFileEditHandlerState

  /**
   * The change of [file] to [newText] is known, as [diffInfo], and waits for or has its approval.
   *
   * @param toolFileInfo the file's icon and name, or null while the file does not exist.
   * @param canShowDiff whether the editor can show the change, which a deleted file cannot.
   * @param issues the problems the change brought in.
   * @param image the image written, for a change that writes one.
   */
  data class DiffComputed(
    val file: File,
    val toolFileInfo: ToolFileInfo?,
    val newText: String,
    val diffInfo: DiffInfo,
    val project: Project,
    val isNewFile: Boolean = false,
    override val approvalStatus: ApprovalStatus?,
    val displayName: String? = null,
    val canShowDiff: Boolean = true,
    val issues: List<CriticIssue> = emptyList(),
    val image: BufferedImage? = null,
  ) : SingleFileEditHandlerState {
    /** The file's icon and name. */
    val fileInfo: ToolFileInfo?
      get() = toolFileInfo

    /** The problems the change brought in. */
    val newErrors: List<CriticIssue>
      get() = issues

    /** The problems the change fixed; the check runs before and after the write only. */
    val fixedErrors: List<CriticIssue>
      get() = emptyList()

    /** The problems left after the change. */
    val stillPresentErrors: List<CriticIssue>
      get() = emptyList()
  }

  /** An edit of a loaded conversation, shown as it ended: [applied] or [rejected]. */
  data class Restored(
    val file: File,
    val project: Project,
    val displayName: String?,
    val diffString: String?,
    val applied: Boolean,
    val rejected: Boolean,
    val newErrors: List<CriticIssue> = emptyList(),
    val fixedErrors: List<CriticIssue> = emptyList(),
    val stillPresentErrors: List<CriticIssue> = emptyList(),
    val image: BufferedImage? = null,
  ) : SingleFileEditHandlerState
}
