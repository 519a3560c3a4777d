// Host stand-in: the IDE's StudioComposePanel, a Swing panel showing Compose content.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import java.awt.BorderLayout
import javax.swing.JPanel

/** A Swing panel that shows [content]. */
class StudioComposePanel(val content: @Composable () -> Unit) : JPanel(BorderLayout()) {
  init {
    add(ComposePanel().apply { setContent(content) }, BorderLayout.CENTER)
  }
}
