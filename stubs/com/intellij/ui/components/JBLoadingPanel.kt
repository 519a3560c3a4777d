// Host stand-in: the IDE's JBLoadingPanel, a Swing panel that can show a loading text.
package com.intellij.ui.components

import java.awt.BorderLayout
import javax.swing.JPanel

/** A panel that shows its content or, while loading, a loading text. */
class JBLoadingPanel : JPanel(BorderLayout()) {
  private var loadingText: String? = null

  /** Whether the loading layer shows. */
  var isLoading: Boolean = false
    private set

  fun getLoadingText(): String? = loadingText

  fun setLoadingText(text: String?) {
    loadingText = text
  }

  fun startLoading() {
    isLoading = true
  }

  fun stopLoading() {
    isLoading = false
  }
}
