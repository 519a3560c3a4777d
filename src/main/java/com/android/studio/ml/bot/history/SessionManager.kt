package com.android.studio.ml.bot.history

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow

/** The chat sessions of a project. */
@Service(Service.Level.PROJECT)
class SessionManager {
  /** The messages the user sends in the chat, as they are sent. */
  val eventFlow = MutableSharedFlow<String>(extraBufferCapacity = 16)

  companion object {
    fun getInstance(project: Project): SessionManager = project.service()
  }
}
