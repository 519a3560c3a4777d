package com.android.studio.ml.bot.context

import com.intellij.openapi.vfs.VirtualFile

/**
 * The user's recent changes as [text], the files open in the editor, the last change set scanned
 * and the count of transient events so far, to continue from next time.
 */
data class IdeHistoryResponse(
  val text: String,
  val activeFiles: List<VirtualFile>,
  val lastChangeSetId: Long,
  val totalEvents: Long,
)
