package com.google.studiobot.ui.querybox

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.ui.compose.KnownIcon

/**
 * Lines [startLine] to [endLine] (zero-based) of the file [fileName] at [absolutePath]; [range] is
 * the selection's offsets when known, [pdfDetails] the page of a PDF.
 */
data class CodeSnippetReference(
  val fileName: String,
  val uri: String,
  val absolutePath: String,
  val range: TextRange?,
  val fileIcon: KnownIcon,
  val parentDirectory: String,
  val startLine: Int,
  val endLine: Int,
  val pdfDetails: String? = null,
) : QueryReference {
  override val category: QueryReference.Category
    get() = QueryReference.Category.CODE_SNIPPET

  override val icon: KnownIcon
    get() = fileIcon

  // Labels read "File.kt (10-20)" with one-based lines, as extractSnippetMetadata parses them.
  override val shortName: String
    get() =
      if (startLine == endLine) "$fileName (${startLine + 1})"
      else "$fileName (${startLine + 1}-${endLine + 1})"

  override val detailedName: String
    get() = absolutePath
}
