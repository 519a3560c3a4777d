/*
 * Copies text to the Compose clipboard by wrapping it as an AWT plain-string selection inside a
 * ClipEntry.
 */
package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import java.awt.datatransfer.StringSelection

suspend fun copyShellCommandToClipboard(clipboard: Clipboard, text: String) {
  val entry = ClipEntry(StringSelection(text))
  clipboard.setClipEntry(entry)
}
