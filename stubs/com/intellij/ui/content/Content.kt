// Host stand-in: the IDE's Content, one tab of a tool window.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

/** A titled component of a tool window. */
class Content(val component: JComponent, var displayName: String?) {
  var isCloseable: Boolean = true
  var disposer: Disposable? = null
}
