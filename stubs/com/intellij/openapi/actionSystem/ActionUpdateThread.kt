// Host stand-in: the IDE's ActionUpdateThread.
package com.intellij.openapi.actionSystem

/** The thread an action's update runs on. */
enum class ActionUpdateThread {
  EDT,
  BGT,
}
