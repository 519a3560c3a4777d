package icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/** Keys of the assistant's own icons, drawn from the plug-in's resources. */
object SmlIconsCompose {
  private fun key(name: String): IconKey =
    PathIconKey("icons/sml/$name.svg", SmlIconsCompose::class.java)

  /** Adds a dependency to the build. */
  val addDependency = key("addDependency")
  /** A build tool call. */
  val build = key("build")
  /** A finished, successful step. */
  val checkCircleOutline = key("checkCircleOutline")
  /** A step cancelled before it finished. */
  val deleteDangerous = key("deleteDangerous")
  /** A step stopped by an error. */
  val deleteHexagon = key("deleteHexagon")
  /** Opens the change in the diff editor. */
  val diffEditor = key("diffEditor")
  /** Closes a banner. */
  val Dismiss = key("dismiss")
  /** An error. */
  val error = key("error")
  /** An error, sized to sit in a line of text. */
  val errorInline = key("errorInline")
  /** Scrolls to the end of a log. */
  val scrollDown = key("scrollDown")
  /** Sends the query. */
  val SendPrompt = key("sendPrompt")
  /** Lists the recent conversations. */
  val showRecentChats = key("showRecentChats")
  /** Stops the running query. */
  val StopQuery = key("stopQuery")
  /** A warning. */
  val warning = key("warning")
  /** A warning, sized to sit in a line of text. */
  val warningInline = key("warningInline")
}
