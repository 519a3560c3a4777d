// Host stand-in: the IDE's NotificationGroup.
package com.intellij.notification

/** A named group that makes notifications. */
class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType): Notification =
    Notification(displayId, "", content, type)

  fun createNotification(title: String, content: String, type: NotificationType): Notification =
    Notification(displayId, title, content, type)
}
