package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diff.DiffColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import org.jetbrains.jewel.bridge.toComposeColor

internal val LOG = Logger.getInstance(DiffCodeHighlighter::class.java)

/** Styles highlighted diff code: added and removed lines on the diff colours of the scheme. */
class DiffCodeHighlighter(
  val editorColorsManager: EditorColorsManager = EditorColorsManager.getInstance()
) {
  /**
   * [base] with each line starting with "+" on [scheme]'s inserted background and each line
   * starting with "-" on its deleted background; file headers ("+++", "---") are left as they are.
   */
  fun buildDiffAnnotatedString(base: AnnotatedString, scheme: EditorColorsScheme): AnnotatedString {
    val inserted = scheme.getAttributes(DiffColors.DIFF_INSERTED)?.backgroundColor?.toComposeColor()
    val deleted = scheme.getAttributes(DiffColors.DIFF_DELETED)?.backgroundColor?.toComposeColor()
    return buildAnnotatedString {
      append(base)
      var start = 0
      for (line in base.text.split('\n')) {
        val background =
          when {
            line.startsWith("+++") || line.startsWith("---") -> null
            line.startsWith("+") -> inserted
            line.startsWith("-") -> deleted
            else -> null
          }
        if (background != null) {
          addStyle(SpanStyle(background = background), start, start + line.length)
        }
        start += line.length + 1
      }
    }
  }
}
