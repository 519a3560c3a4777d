// Host stand-in: the IDE's AllIcons, the platform icons; here plain Swing icons drawn in code.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** The platform icons. */
object AllIcons {
  /** Icons of actions. */
  object Actions {
    @JvmField val Cancel: Icon = LetterIcon('x')
    @JvmField val Rollback: Icon = LetterIcon('<')
    @JvmField val Lightning: Icon = LetterIcon('*')
    @JvmField val AddFile: Icon = LetterIcon('+')
  }

  /** A 16×16 icon showing one character. */
  private class LetterIcon(private val letter: Char) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      g.color = Color.GRAY
      g.drawString(letter.toString(), x + 4, y + 12)
    }

    override fun getIconWidth(): Int = 16

    override fun getIconHeight(): Int = 16
  }
}
