package com.google.aiplugin.agents.tools.execute.v1

import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.DocumentTrackerSnapshot
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import java.io.File

/**
 * Brings the IDE up to date with what a shell command changed: the file system under [workDir] is
 * refreshed, [tracker] takes on the disk content of its files that changed since [before], and the
 * open documents of those files are read again from disk.
 */
internal fun refreshDocuments(
  workDir: File?,
  tracker: AgentDocumentTracker,
  before: DocumentTrackerSnapshot,
) {
  val fileSystem = LocalFileSystem.getInstance()
  workDir?.let { fileSystem.refreshAndFindFileByIoFile(it) }?.let {
    VfsUtil.markDirtyAndRefresh(false, true, true, it)
  }
  val documentManager = FileDocumentManager.getInstance()
  val documents =
    tracker.recordResults(before).mapNotNull { path ->
      fileSystem.refreshAndFindFileByPath(path)?.let { documentManager.getCachedDocument(it) }
    }
  if (documents.isNotEmpty()) {
    invokeAndWaitIfNeeded { documents.forEach { documentManager.reloadFromDisk(it) } }
  }
}
