package com.android.studio.ml

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.StudioGeminiBundle"

/**
 * The texts the assistant shows inside other IDE features, from
 * messages/StudioGeminiBundle.properties.
 */
object StudioGeminiBundle {
  private val bundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  /** The text under [key], with [params] put in its {0}, {1}... places. */
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    MessageFormat.format(bundle.getString(key), *params)
}
