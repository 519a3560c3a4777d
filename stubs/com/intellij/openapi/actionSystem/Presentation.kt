// Host stand-in: the IDE's Presentation, the text, icon and state of an action.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/** How an action shows. */
class Presentation(var text: String? = null) {
  var description: String? = null
    @JvmName("description") get

  var icon: Icon? = null
  var isEnabled: Boolean = true
    @JvmName("enabled") set
  var isVisible: Boolean = true
  private val clientProperties = mutableMapOf<Any, Any?>()

  /** The same as [description], under the name Java callers use. */
  fun getDescription(): String? = description

  /** The same as setting [isEnabled], under the name Java callers use. */
  fun setEnabled(enabled: Boolean) {
    isEnabled = enabled
  }

  /** True if the action is both enabled and visible; setting it sets both. */
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    @JvmName("assignEnabledAndVisible")
    set(value) = setEnabledAndVisible(value)

  fun setEnabledAndVisible(enabled: Boolean) {
    isEnabled = enabled
    isVisible = enabled
  }

  fun putClientProperty(key: Any, value: Any?) {
    clientProperties[key] = value
  }

  fun getClientProperty(key: Any): Any? = clientProperties[key]
}
