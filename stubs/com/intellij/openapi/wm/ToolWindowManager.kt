// Host stand-in: the IDE's ToolWindowManager: the tool windows plugin.xml registers, per project.
package com.intellij.openapi.wm

import com.intellij.host.PluginRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import java.util.concurrent.ConcurrentHashMap

/** Makes each registered tool window of a project on first use, through its factory. */
class ToolWindowManager(private val project: Project) {
  private val windows = ConcurrentHashMap<String, ToolWindow>()

  /** The tool window [id], or null when plugin.xml registers none by that id. */
  fun getToolWindow(id: String?): ToolWindow? {
    windows[id]?.let { return it }
    val reg = PluginRegistry.registrations("com.intellij.toolWindow").firstOrNull { it.attributes["id"] == id }
    val factoryClass = reg?.implementation?.let { PluginRegistry.loadClass(it) } ?: return null
    return synchronized(windows) {
      windows.getOrPut(id!!) {
        val factory = PluginRegistry.instantiate(factoryClass, emptyList()) as ToolWindowFactory
        ToolWindow(id, project, showHandler).also {
          factory.init(it)
          factory.createToolWindowContent(project, it)
        }
      }
    }
  }

  /** Shows [htmlBody] as a message near the tool window [toolWindowId]. */
  fun notifyByBalloon(toolWindowId: String, type: MessageType, htmlBody: String) {
    System.err.println("[$toolWindowId] ${type.name}: $htmlBody")
  }

  companion object {
    /** How the host shows a tool window (the launcher sets a window; the default does nothing). */
    @Volatile var showHandler: (ToolWindow) -> Unit = {}

    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
