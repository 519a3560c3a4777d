package com.google.studiobot.ui

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.V2Bundle"

/** The texts of the V2 chat UI, from messages/V2Bundle.properties. */
object V2Bundle {
  private val bundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  /** The text under [key], with [params] put in its {0}, {1}... places. */
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    MessageFormat.format(bundle.getString(key), *params)
}
