// Host stand-in: the IDE's GeminiAdvertiser; this host shows the offer as a notification.
package com.android.tools.idea.studiobot.ads

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/** Offers the assistant, and sign-in, to users of a feature. */
object GeminiAdvertiser {
  /** What the offer says. */
  class DialogInfo(val content: String)

  /** Shows the offer of [feature] with [dialogInfo]; the user signs in from there. */
  fun advertiseAndSignIn(project: Project, feature: GeminiFeature, dialogInfo: DialogInfo) {
    Notification("Gemini", "Try the assistant", dialogInfo.content, NotificationType.INFORMATION)
      .notify(project)
  }
}
