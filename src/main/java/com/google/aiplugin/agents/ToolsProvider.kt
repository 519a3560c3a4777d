package com.google.aiplugin.agents

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Offers tools to the agents, in sets; registered in plugin.xml. */
interface ToolsProvider {
  /** The tool sets this provider offers in [project]. */
  fun getToolSets(project: Project): List<ToolSet>

  /** Tools offered together. */
  fun interface ToolSet {
    /** The tools of this set in [project]. */
    fun getTools(project: Project): Collection<Tool<*>>
  }

  companion object {
    /** The registered providers. */
    val EP_NAME =
      ExtensionPointName.create<ToolsProvider>("com.google.aiplugin.agents.toolsProviderV1")

    /** Every tool the registered providers offer in [project]. */
    fun getTools(project: Project): Set<Tool<*>> =
      EP_NAME.extensionList
        .flatMap { it.getToolSets(project) }
        .flatMap { it.getTools(project) }
        .toSet()
  }
}
