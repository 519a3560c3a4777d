// Jewel replacement: Jewel's AllIconsKeys, the platform icons the plug-in names.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/** Keys of the platform's icons, grouped as the platform groups them. */
object AllIconsKeys {
  private fun key(path: String): IconKey = PathIconKey("expui/$path.svg", AllIconsKeys::class.java)

  object Actions {
    val Cancel = key("actions/cancel")
    val Checked = key("actions/checked")
    val Copy = key("actions/copy")
    val Diff = key("actions/diff")
    val OpenNewTab = key("actions/openNewTab")
    val Suspend = key("actions/suspend")
  }

  object FileTypes {
    val Image = key("fileTypes/image")
  }

  object General {
    val BalloonError = key("general/balloonError")
    val BalloonInformation = key("general/balloonInformation")
    val BalloonWarning = key("general/balloonWarning")
    val ChevronDown = key("general/chevronDown")
    val Delete = key("general/delete")
  }

  object Status {
    val Success = key("status/success")
  }
}
