// Jewel replacement: Jewel's bridge JewelComposePanel, a Compose desktop ComposePanel.
package org.jetbrains.jewel.bridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import javax.swing.JComponent

/** A Swing component showing [content]. */
fun JewelComposePanel(content: @Composable () -> Unit): JComponent =
  ComposePanel().apply { setContent(content) }
