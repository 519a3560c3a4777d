// Host stand-in: the IDE's Messages, modal message and input dialogs on Swing's JOptionPane.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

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
    val plain = JOptionPane.PLAIN_MESSAGE
    return JOptionPane.showInputDialog(null, message, title, plain, icon, null, initialValue)
      as String?
  }

  /** Prints [message] and, with a display, shows it. */
  @JvmStatic
  fun showInfoMessage(@Suppress("UNUSED_PARAMETER") project: Project?, message: String, title: String) {
    println("$title: $message")
    if (!GraphicsEnvironment.isHeadless()) {
      JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE)
    }
  }

  /** Shows the error [message]; without a display, prints it. */
  @JvmStatic
  fun showErrorDialog(
    @Suppress("UNUSED_PARAMETER") project: Project?,
    message: String,
    title: String,
  ) {
    if (GraphicsEnvironment.isHeadless()) System.err.println("$title: $message")
    else JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE)
  }

  /** The icon of a question dialog. */
  @JvmStatic
  fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")
}
