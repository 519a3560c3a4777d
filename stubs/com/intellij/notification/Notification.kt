// Host stand-in: the IDE's Notification; this host prints it to standard error.
package com.intellij.notification

import com.intellij.openapi.project.Project

/** A message for the user. */
class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  /** Shows the notification: here, one line on standard error. */
  fun notify(project: Project?) {
    System.err.println("[$groupId] ${type.name}: ${listOf(title, content).filter { it.isNotEmpty() }.joinToString(": ")}")
  }
}
