/*
 * Maps each built-in tool kind to its icon, wrapping each ToolCalls icon in a KeyedIcon to supply
 * the icon that ToolIcon requires.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose.ToolCalls

/** The icons of the built-in tools. */
enum class BasicToolIcon(override val icon: KnownIcon) : ToolIcon {
  SEARCH(KeyedIcon(ToolCalls.search)),
  READ(KeyedIcon(ToolCalls.read)),
  WEB(KeyedIcon(ToolCalls.web)),
  SHELL(KeyedIcon(ToolCalls.shell)),
  KNOWLEDGE(KeyedIcon(ToolCalls.knowledge)),
}
