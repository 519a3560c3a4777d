// Host stand-in: the IDE's HelpTooltip, a tooltip with title, description and shortcut.
package com.intellij.ide

/** A rich tooltip. */
class HelpTooltip {
  var title: String? = null
    private set
  var description: String? = null
    private set
  var shortcut: String? = null
    private set

  fun setTitle(title: String?): HelpTooltip = apply { this.title = title }

  fun setDescription(description: String?): HelpTooltip = apply { this.description = description }

  fun setShortcut(shortcut: String?): HelpTooltip = apply { this.shortcut = shortcut }
}
