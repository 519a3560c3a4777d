// Host stand-in: the IDE's BrowserUtil, opening a link in the system browser.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import java.awt.Desktop
import java.net.URI

/** Opens links outside the IDE. */
object BrowserUtil {
  /** Opens [url] in the system browser; without one, the link is only logged. */
  @JvmStatic
  fun browse(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      Desktop.getDesktop().browse(URI(url))
    } else {
      Logger.getInstance(BrowserUtil::class.java).info("Open in a browser: $url")
    }
  }
}
