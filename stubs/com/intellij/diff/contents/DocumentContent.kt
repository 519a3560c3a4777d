// Host stand-in: the IDE's DocumentContent, a side of a diff holding text.
package com.intellij.diff.contents

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.UserDataHolderBase

/** A side of a diff holding [text] of [contentType]. */
class DocumentContent(val text: String, val contentType: FileType?) : UserDataHolderBase(),
  DiffContent {
  /** The text as a document. */
  val document: Document = Document(text)
}
