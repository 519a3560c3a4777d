package com.google.studiobot.container.trajectory

import com.intellij.testFramework.LightVirtualFile

/**
 * The file of an agent editor tab, shown by [TrajectoryFileEditor] with the UI controller
 * [controllerId]; it opens on [initialConversationId] when given. Its path is the controller id,
 * so the chat API can address the tab by path.
 */
class TrajectoryVirtualFile(val controllerId: String, val initialConversationId: String?) :
  LightVirtualFile("Agent Session") {
  override val path: String
    get() = controllerId
}
