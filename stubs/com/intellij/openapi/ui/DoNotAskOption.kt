// Host stand-in: the IDE's DoNotAskOption, the "do not ask again" box of a dialog.
package com.intellij.openapi.ui

/** The "do not ask again" box of a dialog. */
interface DoNotAskOption {
  /** Called when the dialog closes with [exitCode] and the box ticked or not. */
  fun rememberChoice(isSelected: Boolean, exitCode: Int)

  /** The box's text. */
  val doNotShowMessage: String
    get() = "Do not ask again"

  /** An option with only [rememberChoice] to write. */
  abstract class Adapter : DoNotAskOption
}
