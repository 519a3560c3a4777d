/*
 * Supports the on-screen view of a single file-edit tool call. When it is created, it looks up the
 * payload's absolute path in the background and publishes a display record (file, icon, name)
 * through a state flow. That flow stays null if no file is found. Navigation and diff requests run
 * in the same scope and switch to the EDT for UI work. Because the scope uses a supervisor job,
 * one failed launch does not cancel the others. After onHidden cancels the scope, later requests
 * do not run.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.ui.icons.AllIconsKeys

class SingleFileEditPayloadControllerImpl(
  private val project: Project,
  override val step: ToolCallStep,
  private val payload: FileEditToolPayload<*>,
) : SingleFileEditPayloadController {

  /**
   * Default dispatcher, because resolving the path and building diff content can block; onHidden
   * is the only code that cancels this scope.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * Starts null and is set at most once, by the init lookup; an unresolved path leaves it null for
   * the controller's lifetime.
   */
  private val _fileInfoFlow = MutableStateFlow<ToolFileInfo?>(null)
  override val fileInfoFlow: StateFlow<ToolFileInfo?> = _fileInfoFlow.asStateFlow()

  init {
    coroutineScope.launch {
      val virtualFile = payload.absolutePath.findVirtualFile()
      if (virtualFile != null) {
        _fileInfoFlow.value = createDisplayFileInfo(virtualFile)
      }
    }
  }

  /**
   * Artifact paths (ending ".artifact.md") get the documentation icon; other paths get the
   * factory's icon. The name falls back from artifact title to factory display name to payload
   * display name to the last path segment, e.g. "/app/src/Main.kt" gives "Main.kt".
   */
  private suspend fun createDisplayFileInfo(virtualFile: VirtualFile): ToolFileInfo {
    val artifactTitle = payload.absolutePath.getArtifactTitleOrNull()
    val studioBotFileInfo = ToolFileInfoFactory.fromVirtualFile(virtualFile, project)
    return ToolFileInfo(
      studioBotFileInfo.virtualFile,
      if (payload.absolutePath.isArtifact()) KeyedIcon(AllIconsKeys.Toolwindows.Documentation)
      else studioBotFileInfo.icon,
      artifactTitle
        ?: studioBotFileInfo.displayName
        ?: payload.displayFileName
        ?: File(payload.absolutePath).name,
    )
  }

  /**
   * startLine is passed on unchanged; the renderer calls this with -1.
   */
  override fun navigateToPath(startLine: Int) {
    coroutineScope.launch(Dispatchers.EDT) {
      com.google.studiobot.agentsdk.utils.navigateToPath(project, payload.absolutePath, startLine)
    }
  }

  /**
   * Both sides use the file's type, so they get the same highlighting, and the diff title is the
   * file name. Content is built off the EDT; only showDiff switches to it.
   */
  override fun openInDiffView(file: VirtualFile, before: String, after: String) {
    coroutineScope.launch(Dispatchers.Default) {
      val contentFactory = DiffContentFactory.getInstance()
      val beforeContent = contentFactory.create(project, before, file.fileType)
      val afterContent = contentFactory.create(project, after, file.fileType)
      val request = SimpleDiffRequest(file.name, beforeContent, afterContent, null, null)
      withContext(Dispatchers.EDT) { DiffManager.getInstance().showDiff(project, request) }
    }
  }

  override fun onHidden() {
    coroutineScope.cancel()
  }
}
