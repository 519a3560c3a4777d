// Host stand-in: the IDE's StudioBot, the entry to the assistant that the plug-in implements and
// registers as an application service; without the plug-in it is unavailable.
package com.android.tools.idea.studiobot

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/** The assistant as the rest of the IDE sees it. */
open class StudioBot {
  open fun isAvailable(): Boolean = false

  open fun isContextAllowed(project: Project): Boolean = false

  open fun aiExcludeService(project: Project): AiExcludeService = error("The assistant is not available")

  open fun chat(project: Project): ChatService = error("The assistant is not available")

  open fun model(project: Project): Model = error("The assistant is not available")

  companion object {
    @JvmStatic fun getInstance(): StudioBot = ApplicationManager.getApplication().getService(StudioBot::class.java)
  }
}
