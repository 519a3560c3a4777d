package com.android.studio.ml.deprecation

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import java.time.LocalDate

/**
 * Tells whether the assistant's service is still supported for this IDE version, that is, within
 * its service-level period: until [endOfService], when one is set.
 */
@Service(Service.Level.APP)
class GeminiServiceDeprecation(private val endOfService: LocalDate? = null) {
  /**
   * Whether the service is still supported; when it is not and [showNotification] is set, tells
   * the user. [userInitiated] marks checks made for a user's action.
   */
  fun checkWithinSlo(userInitiated: Boolean, showNotification: Boolean = false): Boolean {
    val within = endOfService == null || !LocalDate.now().isAfter(endOfService)
    if (!within && showNotification) {
      Notification(
          "Gemini",
          "Service no longer supported",
          "Update the IDE to keep using the assistant.",
          if (userInitiated) NotificationType.ERROR else NotificationType.WARNING,
        )
        .notify(null)
    }
    return within
  }
}
