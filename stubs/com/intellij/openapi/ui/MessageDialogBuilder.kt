// Host stand-in: the IDE's MessageDialogBuilder, question dialogs on JOptionPane.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import javax.swing.JCheckBox
import javax.swing.JOptionPane

/** Builds question dialogs. */
object MessageDialogBuilder {
  /** A dialog asking [message] under [title], answered yes or no. */
  @JvmStatic fun yesNo(title: String, message: String): YesNo = YesNo(title, message)

  /** A yes/no question. */
  class YesNo(private val title: String, private val message: String) {
    private var doNotAsk: DoNotAskOption? = null

    /** Adds a "do not ask again" box. */
    fun doNotAsk(option: DoNotAskOption?): YesNo = apply { doNotAsk = option }

    /** Shows the dialog; true for yes. Without a display the answer is yes. */
    fun ask(project: Project?): Boolean {
      if (GraphicsEnvironment.isHeadless()) return true
      val box = doNotAsk?.let { JCheckBox(it.doNotShowMessage) }
      val content = listOfNotNull<Any>(message, box).toTypedArray()
      val exitCode = JOptionPane.showConfirmDialog(null, content, title, JOptionPane.YES_NO_OPTION)
      doNotAsk?.rememberChoice(box?.isSelected == true, exitCode)
      return exitCode == JOptionPane.YES_OPTION
    }
  }
}
