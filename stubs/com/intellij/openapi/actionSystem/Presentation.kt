// Host stand-in: the IDE's Presentation, the text, icon and state of an action.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/** How an action shows. */
class Presentation(var text: String? = null) {
  var description: String? = null
  var icon: Icon? = null
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  private val clientProperties = mutableMapOf<Any, Any?>()

  fun setEnabledAndVisible(enabled: Boolean) {
    isEnabled = enabled
    isVisible = enabled
  }

  fun putClientProperty(key: Any, value: Any?) {
    clientProperties[key] = value
  }

  fun getClientProperty(key: Any): Any? = clientProperties[key]
}
