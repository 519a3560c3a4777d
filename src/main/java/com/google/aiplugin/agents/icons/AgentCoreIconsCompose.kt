package com.google.aiplugin.agents.icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/** The icons of the agent tools, for the Compose UI. */
object AgentCoreIconsCompose {
  /** The icons of tool calls. */
  object ToolCalls {
    val generic: IconKey = key("generic")
    val search: IconKey = key("search")
    val read: IconKey = key("read")
    val web: IconKey = key("web")
    val shell: IconKey = key("shell")
    val knowledge: IconKey = key("knowledge")

    private fun key(name: String) =
      PathIconKey("icons/agents/$name.svg", AgentCoreIconsCompose::class.java)
  }
}
