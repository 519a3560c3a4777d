// Jewel replacement: Jewel's LocalCodeHighlighter composition local.
package org.jetbrains.jewel.foundation.code.highlighting

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The highlighter for code shown below this point; plain text unless provided. */
val LocalCodeHighlighter: ProvidableCompositionLocal<CodeHighlighter> =
  staticCompositionLocalOf { CodeHighlighter.NoOp }
