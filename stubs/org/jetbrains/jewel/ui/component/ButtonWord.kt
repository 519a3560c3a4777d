// Jewel replacement: the word an icon-only button shows beside its placeholder art.
package org.jetbrains.jewel.ui.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import org.jetbrains.jewel.ui.icon.IconKey

/** What the [Icon]s and [Text]s composed inside a button tell it. */
internal class ButtonWord {
  /** The word of the last icon shown inside. */
  var iconWord by mutableStateOf<String?>(null)

  /** The last text shown inside; a button with a text of its own shows no word. */
  var text by mutableStateOf<String?>(null)
}

/** The [ButtonWord] of the button being composed; null outside buttons. */
internal val LocalButtonWord = staticCompositionLocalOf<ButtonWord?> { null }

/**
 * The first word of [description] or, without one, of [key]'s file name ("runToCursor" gives
 * "Run").
 */
internal fun buttonWord(description: String?, key: IconKey): String =
  description?.trim()?.split(' ')?.first()?.trimEnd('.', ':', '…')?.takeIf { it.isNotEmpty() }
    ?: key.path().substringAfterLast('/').substringBefore('.').split(Regex("(?=[A-Z])|[-_]"))
      .first { it.isNotEmpty() }.replaceFirstChar { it.uppercase() }
