package com.android.studio.ml

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.SmlBundle"

/** The texts of the assistant's own UI, from messages/SmlBundle.properties. */
object SmlBundle {
  private val bundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  /** The text under [key], with [params] put in its {0}, {1}... places. */
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    MessageFormat.format(bundle.getString(key), *params)

  /** The same as [message], under the name Java callers use. */
  @Nls
  fun getMessage(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    message(key, *params)

  /** A [message] read each time it is asked for, for texts given before they are shown. */
  fun messagePointer(
    @PropertyKey(resourceBundle = BUNDLE) key: String,
    vararg params: Any?,
  ): Supplier<@Nls String> = Supplier { message(key, *params) }
}
