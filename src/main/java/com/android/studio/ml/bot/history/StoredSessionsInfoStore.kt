package com.android.studio.ml.bot.history

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** What is kept of a project's chat sessions while the IDE runs. */
@Service(Service.Level.PROJECT)
class StoredSessionsInfoStore {
  /** The sessions kept. */
  val state = State()

  /** The kept [sessions]. */
  class State {
    val sessions: MutableList<StoredSessionInfo> = java.util.concurrent.CopyOnWriteArrayList()
  }

  /** A session [id] and the last local history change set told to it (-1 for none). */
  class StoredSessionInfo(var id: String?, var lastChangeSetId: Long = -1L)

  companion object {
    fun getInstance(project: Project): StoredSessionsInfoStore = project.service()
  }
}
