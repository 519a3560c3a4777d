package com.google.studiobot.agentsdk.agentsmd

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** Supplies the AGENTS.md files whose instructions reach the system prompt. */
interface AgentsMdFileProvider {
  /** The content of each file that applies to [project] and [currentEditorFile], by its path. */
  suspend fun getAgentsMdFiles(project: Project, currentEditorFile: VirtualFile?): Map<Path, String>

  companion object {
    val EP_NAME: ExtensionPointName<AgentsMdFileProvider> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.agentsMdFileProvider")
  }
}
