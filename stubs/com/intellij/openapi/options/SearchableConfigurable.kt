// Host stand-in: the IDE's SearchableConfigurable, a settings page with an id.
package com.intellij.openapi.options

/** A settings page found by its [getId]. */
interface SearchableConfigurable : Configurable {
  fun getId(): String
}
