// Jewel replacement: Jewel's AllIconsKeys, the platform icons the plug-in names.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/** Keys of the platform's icons, grouped as the platform groups them. */
object AllIconsKeys {
  /**
   * Every key here is a PathIconKey with a single path under expui, so asking for the old-UI path
   * returns the same file. Jewel's own AllIconsKeys instead holds IntelliJIconKey values, each
   * with separate old-UI and new-UI paths.
   */
  private fun key(path: String): IconKey = PathIconKey("expui/$path.svg", AllIconsKeys::class.java)

  object Actions {
    val Cancel = key("actions/cancel")
    val Checked = key("actions/checked")
    val Collapseall = key("actions/collapseAll")
    val Copy = key("actions/copy")
    val Diff = key("actions/diff")
    val Edit = key("actions/edit")
    val Expandall = key("actions/expandAll")
    val OpenNewTab = key("actions/openNewTab")
    val Rollback = key("actions/rollback")
    val RunToCursor = key("actions/runToCursor")
    val Suspend = key("actions/suspend")
  }

  object FileTypes {
    val Any_type = key("fileTypes/anyType")
    val Image = key("fileTypes/image")
    val Text = key("fileTypes/text")
  }

  object General {
    val BalloonError = key("general/balloonError")
    val BalloonInformation = key("general/balloonInformation")
    val BalloonWarning = key("general/balloonWarning")
    val ChevronDown = key("general/chevronDown")
    val ChevronRight = key("general/chevronRight")
    val Delete = key("general/delete")
    val Error = key("general/error")
    val Add = key("general/add")
    val Settings = key("general/settings")
    val GreenCheckmark = key("general/greenCheckmark")
    val Warning = key("general/warning")
  }

  object Nodes {
    val Class = key("nodes/class")
    val Folder = key("nodes/folder")
    val Plugin = key("nodes/plugin")
  }

  object Scope {
    val Scratches = key("scope/scratches")
  }

  object Status {
    val FailedInProgress = key("status/failedInProgress")
    val Success = key("status/success")
  }

  object Toolwindows {
    val ToolWindowConsole = key("toolwindows/toolWindowConsole")
    val Documentation = key("toolwindows/documentation")
  }

  object Vcs {
    val Patch = key("vcs/patch")
  }
}
