// Host stand-in: the IDE's NotificationGroupManager; plugin.xml's notificationGroup ids.
package com.intellij.notification

import com.intellij.host.PluginRegistry

/** The notification groups plugin.xml registers. */
class NotificationGroupManager private constructor() {
  /** The group [groupId], or null when plugin.xml registers none. */
  fun getNotificationGroup(groupId: String): NotificationGroup? =
    PluginRegistry.registrations("com.intellij.notificationGroup")
      .firstOrNull { it.attributes["id"] == groupId }
      ?.let { NotificationGroup(groupId) }

  companion object {
    private val instance = NotificationGroupManager()

    @JvmStatic fun getInstance(): NotificationGroupManager = instance
  }
}
