// Host stand-in: the IDE's ToolWindowFactory, registered in plugin.xml under <toolWindow>.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

/** Fills a tool window with its contents. */
interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

  suspend fun isApplicableAsync(project: Project): Boolean = true

  fun init(toolWindow: ToolWindow) {}
}
