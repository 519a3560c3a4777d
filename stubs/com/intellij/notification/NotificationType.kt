// Host stand-in: the IDE's NotificationType.
package com.intellij.notification

/** How serious a notification is. */
enum class NotificationType {
  INFORMATION,
  WARNING,
  ERROR,
}
