/*
 * Builds a paged text outline of one file on disk for an agent tool call, publishing progress to
 * observable flows as it goes. handle delegates to tryHandle, which resolves the path, rejects
 * directories and excluded files, waits for read permission, refreshes the document from disk when
 * it has no unsaved edits, and then lists the file's structure items. The state, fileInfo, items
 * and totalItems flows are written along this path for observers to read. The two click callbacks
 * open the file, or an item's first line, in the editor.
 */
package com.google.aiplugin.agents.tools.read

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Page size for the outline; with 250 items and offset 0 the reply lists items 0 to 99 and ends
 * with a note of 150 more.
 */
private const val MAX_ITEMS_PER_PAGE = 100

class DefaultReadFileOutlineToolHandlerV1(
  private val context: ToolContext,
  private val localFileSystem: VirtualFileSystem,
  override val args: ReadFileOutlineArgsV1,
  override val approvalProvider: SettableApprovalProvider? =
    context.userApprovalProvider as? SettableApprovalProvider,
) : ReadFileOutlineToolHandlerV1 {

  override val state: StateFlow<DefaultToolStateWithApproval>
    /**
     * Starts as valid input with no approval decision; replaced on every approval status the
     * permission callback reports.
     */
    field = MutableStateFlow(DefaultToolStateWithApproval(isValidInput = true))

  override val fileInfo: StateFlow<ToolFileInfo?>
    field = MutableStateFlow<ToolFileInfo?>(null)

  override val items: StateFlow<List<StructureItem>>
    field = MutableStateFlow<List<StructureItem>>(emptyList())

  override val totalItems: StateFlow<Int>
    field = MutableStateFlow(0)

  override val onFileClick: () -> Unit = {
    navigateToPath(
      context.project,
      args.absolutePath,
      fileSystem = localFileSystem,
      focusEditor = false,
    )
  }

  /**
   * Jumps to the item's first line, passing -1 when the item has no line range.
   */
  override val onItemClick: (StructureItem) -> Unit = { item ->
    navigateToPath(context.project, args.absolutePath, item.lineRange?.first ?: -1, localFileSystem, false)
  }

  override suspend fun handle(): Response {
    try {
      return tryHandle()
    } catch (e: CancellationException) {
      // On cancellation, a still-pending AskForPermission is turned into Rejected so observers do
      // not keep showing an open prompt; any other status is left as is.
      val lastApprovalState = state.value
      if (lastApprovalState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
        state.value =
          lastApprovalState.copy(
            approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected,
          )
      }
      // Rethrown so cancellation still propagates to the caller.
      throw e
    }
  }

  private suspend fun tryHandle(): Response {
    val file = findVirtualFile(args.absolutePath, localFileSystem, true)
    if (file == null) {
      return Response.error("file not found", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }
    // Directories get the same not-found status code as a missing file, only with a different
    // message.
    if (file.isDirectory) {
      return Response.error(
        "path is a directory; this tool only works on files",
        Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
      )
    }

    fileInfo.value = ToolFileInfoFactory.fromVirtualFile(file, context.project)

    // With the permission model flag on, a file outside the project or VCS counts as allowed here
    // and is left to the permission request below; with the flag off it is rejected as not in
    // project.
    val exclusionStatus = readAction {
      AiExcludeService.getInstance(context.project).getExclusionStatus(file).let {
        if (
          it == AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS &&
            StudioBotFlags.getInstance().isPermissionModelEnabled
        ) {
          AiExcludeService.ExclusionStatus.ALLOWED
        } else {
          it
        }
      }
    }
    // Only ALLOWED falls through; every other status returns its own error.
    when (exclusionStatus) {
      AiExcludeService.ExclusionStatus.ALLOWED -> {}
      AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE -> {
        return Response.error(
          "file blocked by gitignore",
          Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE,
        )
      }
      AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE -> {
        return Response.error(
          "file blocked by aiexclude",
          Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
        )
      }
      AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
        return Response.error(
          "file not in project",
          Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT,
        )
      }
    }

    val request =
      FilePermissionRequest.request(
        PermissionChecker.Context(context.project, context.permissions),
        args.absolutePath,
        File(args.absolutePath),
        file,
        FilePermission.FileOperation.READ,
      )

    val approvalStatus =
      context.getAndWaitForPermission(request, addToIncomingPermissions = true) { approvalStatus ->
        state.value = DefaultToolStateWithApproval(approvalStatus)
      }
    if (approvalStatus == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response.error(
        "user did not allow reading the file",
        Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL,
      )
    }

    val document =
      readAction { com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(file) }
        ?: return Response.error("could not get document", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)

    val isUnsaved = readAction { com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().isDocumentUnsaved(document) }
    // The document is reloaded from disk only when it holds no unsaved edits, so edits in the
    // editor are never overwritten; the reload runs through invokeAndWaitIfNeeded.
    if (!isUnsaved) {
      invokeAndWaitIfNeeded {
        com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().reloadFromDisk(document)
      }
    }

    // One read action covers the PSI lookup, the structure items and the document text, so the
    // count, the page and the checksum all describe the same content.
    return readAction {
      val psiFile = com.intellij.psi.PsiManager.getInstance(context.project).findFile(file)
        ?: return@readAction Response.error("could not get document", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)

      val allItems = StructureItem.getStructureItems(psiFile)
      // Counts every item in the file, not just the current page.
      totalItems.value = allItems.size

      val totalLines = document.lineCount

      // Pagination
      val pageItems = allItems.asSequence().drop(args.itemOffset).take(MAX_ITEMS_PER_PAGE).toList()
      items.value = pageItems

      val response = StringBuilder()
      response.append("Total lines: $totalLines\n")
      response.append("Total outline items: ${allItems.size}\n")

      val content = document.text
      // Records a checksum of the text just read for this path in the document tracker.
      context.invocationContext.documentTracker.setChecksum(args.absolutePath, AgentDocumentTracker.calculateChecksum(content))

      response.append("\nOutline items (offset ${args.itemOffset}):\n")
      pageItems.forEach { item ->
        response.append("- ${item.path}")
        val lines = item.lineRange
        if (lines != null) {
          response.append(" (Lines ${lines.first}-${lines.second})\n")
        } else {
          response.append("\n")
        }
      }

      // Adds the note only when items remain after this page: with 250 items, offset 100 gives "50
      // more items", while offset 200 adds nothing.
      if (args.itemOffset + MAX_ITEMS_PER_PAGE < allItems.size) {
        response.append("\n... and ${allItems.size - (args.itemOffset + MAX_ITEMS_PER_PAGE)} more items.")
      }

      Response.success(response.toString())
    }
  }
}
