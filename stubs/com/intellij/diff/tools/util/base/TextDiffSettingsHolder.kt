// Host stand-in: the IDE's TextDiffSettingsHolder, the settings of text diff viewers.
package com.intellij.diff.tools.util.base

import com.intellij.openapi.util.Key

/** Holds the settings of text diff viewers. */
class TextDiffSettingsHolder {
  /** How a text diff is shown: unchanged parts collapsed or not, with [contextRange] lines kept. */
  class TextDiffSettings {
    var isExpandByDefault: Boolean = true
    var contextRange: Int = 4

    companion object {
      /** The settings a diff request carries for its viewer. */
      @JvmField val KEY: Key<TextDiffSettings> = Key.create("TextDiffSettings")
    }
  }
}
