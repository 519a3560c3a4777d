package com.android.studio.ml.bot.ui.compose.quickedit

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The diff of a quick edit under its panel: [diffViewerPanel] with a small margin, as tall as the
 * diff up to [MAX_HEIGHT] pixels, after which the viewer scrolls.
 */
internal class DiffComponent(diffViewerPanel: JComponent) : JPanel(BorderLayout()) {
  init {
    isOpaque = false
    border = BorderFactory.createEmptyBorder(4, 0, 4, 0)
    add(diffViewerPanel, BorderLayout.CENTER)
  }

  override fun getPreferredSize(): Dimension =
    super.getPreferredSize().let { Dimension(it.width, it.height.coerceAtMost(MAX_HEIGHT)) }

  private companion object {
    const val MAX_HEIGHT = 400
  }
}
