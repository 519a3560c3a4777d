// Host stand-in: the IDE's Messages, modal message and input dialogs on Swing's JOptionPane.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import javax.swing.Icon
import javax.swing.JOptionPane

/** Modal dialogs; without a display they answer as if cancelled. */
object Messages {
  /** Asks for a line of text; null when cancelled. */
  @JvmStatic
  fun showInputDialog(
    @Suppress("UNUSED_PARAMETER") project: Project?,
    message: String,
    title: String,
    icon: Icon?,
    initialValue: String? = null,
  ): String? {
    if (GraphicsEnvironment.isHeadless()) return null
    return JOptionPane.showInputDialog(null, message, title, JOptionPane.PLAIN_MESSAGE, icon, null, initialValue)
      as String?
  }
}
