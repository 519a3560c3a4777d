package com.google.studiobot.agentsdk.conversations

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Tells an agent what the user did in the IDE since the agent's previous turn. */
interface IdeContextConnector {
  /**
   * The changes of session [sessionId] after change set [lastHistoryId] and transient event
   * [lastTransientIndex], for the files of [trackedPaths] among others.
   */
  fun getHistory(
    sessionId: String,
    lastHistoryId: Long,
    lastTransientIndex: Long,
    trackedPaths: Set<String>,
  ): IdeContextHistory

  /** Makes the connector of a project; registered in plugin.xml. */
  fun interface Factory {
    fun create(project: Project): IdeContextConnector
  }

  companion object {
    val EP_NAME: ExtensionPointName<Factory> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.ideContextConnectorFactory")

    /** The connector of [project], or null when none is registered. */
    fun getInstance(project: Project): IdeContextConnector? =
      EP_NAME.extensionList.firstOrNull()?.create(project)
  }
}

/**
 * The user's recent changes as text ([historyEvents]), the files open in the editor, and the
 * positions to continue from next time.
 */
data class IdeContextHistory(
  val historyEvents: String,
  val activeFiles: List<VirtualFile>,
  val latestChangeSetId: Long,
  val latestTransientIndex: Long,
)
