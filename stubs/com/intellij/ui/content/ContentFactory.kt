// Host stand-in: the IDE's ContentFactory.
package com.intellij.ui.content

import javax.swing.JComponent

/** Makes tool window contents. */
class ContentFactory private constructor() {
  fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
    Content(component ?: javax.swing.JPanel(), displayName)

  companion object {
    private val instance = ContentFactory()

    @JvmStatic fun getInstance(): ContentFactory = instance
  }
}
