// Host stand-in: the IDE's ActionManager: the actions plugin.xml registers, by id.
package com.intellij.openapi.actionSystem

import com.intellij.host.PluginRegistry
import java.util.concurrent.ConcurrentHashMap

/** Registered actions, made once each. */
class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  /** The action registered as [id], or null (also when its class is not in the build). */
  fun getAction(id: String): AnAction? {
    actions[id]?.let { return it }
    val cls = PluginRegistry.actions[id]?.let { PluginRegistry.loadClass(it) } ?: return null
    return actions.computeIfAbsent(id) { PluginRegistry.instantiate(cls, emptyList()) as AnAction }
  }

  /** The id an action was registered under. */
  fun getId(action: AnAction): String? = PluginRegistry.actions.keys.firstOrNull { actions[it] === action }

  companion object {
    private val instance = ActionManager()

    @JvmStatic fun getInstance(): ActionManager = instance
  }
}
