// Jewel replacement: Jewel's CodeHighlighter; the stand-in leaves code unhighlighted.
package org.jetbrains.jewel.foundation.code.highlighting

import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.jewel.foundation.code.MimeType

/** Turns code into styled text. */
fun interface CodeHighlighter {
  /** Emits [code] styled for [mimeType]. */
  fun highlight(code: String, mimeType: MimeType): Flow<AnnotatedString>

  /** A highlighter that emits the code as plain text. */
  companion object NoOp : CodeHighlighter {
    override fun highlight(code: String, mimeType: MimeType): Flow<AnnotatedString> =
      flowOf(AnnotatedString(code))
  }
}
