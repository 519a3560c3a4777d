// Host stand-in: the IDE's ContentManager, the tabs of a tool window in one Swing panel.
package com.intellij.ui.content

import java.awt.BorderLayout
import javax.swing.JPanel

/** The contents of a tool window; the selected one fills [component]. */
class ContentManager {
  private val list = mutableListOf<Content>()
  val component: JPanel = JPanel(BorderLayout())

  val contents: Array<Content>
    get() = list.toTypedArray()

  val contentCount: Int
    get() = list.size

  var selectedContent: Content? = null
    private set

  fun addContent(content: Content) {
    list += content
    if (selectedContent == null) setSelectedContent(content)
  }

  fun removeContent(content: Content, dispose: Boolean): Boolean = list.remove(content)

  fun setSelectedContent(content: Content) {
    selectedContent = content
    component.removeAll()
    component.add(content.component, BorderLayout.CENTER)
    component.revalidate()
  }
}
