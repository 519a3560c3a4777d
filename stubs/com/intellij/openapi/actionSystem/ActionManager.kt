// Host stand-in: the IDE's ActionManager: the actions plugin.xml registers, by id.
package com.intellij.openapi.actionSystem

import com.intellij.host.PluginRegistry
import java.util.concurrent.ConcurrentHashMap

/** Registered actions, made once each. */
class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  /** The action registered as [id], or null. */
  fun getAction(id: String): AnAction? {
    val className = PluginRegistry.actions[id] ?: return actions[id]
    return actions.computeIfAbsent(id) { PluginRegistry.instantiate(Class.forName(className), emptyList()) as AnAction }
  }

  /** The id an action was registered under. */
  fun getId(action: AnAction): String? = PluginRegistry.actions.keys.firstOrNull { actions[it] === action }

  companion object {
    private val instance = ActionManager()

    @JvmStatic fun getInstance(): ActionManager = instance
  }
}
