// Host stand-in: the IDE's CachedImageIcon, an icon loaded from a resource path.
package com.intellij.ui.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** A 16 x 16 icon named by the resource [originalPath] it was loaded from. */
open class CachedImageIcon(val originalPath: String?) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.fillRect(x + 2, y + 2, 12, 12)
  }

  override fun getIconWidth(): Int = 16

  override fun getIconHeight(): Int = 16
}
