package com.google.aiplugin.agents.tools

import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.studiobot.agentsdk.utils.getDisplayFileName
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

/**
 * A factory object for creating [ToolFileInfo] instances from a [VirtualFile], encapsulating the
 * logic for fetching an appropriate icon and display name.
 */
object ToolFileInfoFactory {
  /**
   * Creates a [ToolFileInfo] for the given [virtualFile].
   *
   * @param virtualFile The file for which to create the info.
   * @param project The project context.
   * @return A new [ToolFileInfo] instance.
   */
  @RequiresBackgroundThread
  suspend fun fromVirtualFile(virtualFile: VirtualFile, project: Project): ToolFileInfo {
    // Null when no PSI file exists for the file or its icon cannot be keyed.
    val icon =
      readAction {
        val psiFile = PsiManager.getInstance(project).findFile(virtualFile)
        psiFile?.getIcon(0)?.toKeyedIconOrNull(ToolFileInfo::class.java)
      }

    // A separate read action from the icon lookup, so the file may change between the two reads.
    val displayName = readAction { getDisplayFileName(virtualFile, project) }

    return ToolFileInfo(virtualFile, icon, displayName)
  }
}
