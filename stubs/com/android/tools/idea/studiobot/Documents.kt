// Host stand-in: the IDE's assistant document helpers.
package com.android.tools.idea.studiobot

import com.intellij.openapi.editor.Document

/** Changes [document] to [newText], replacing only the part that differs. */
fun applyDiffToDocument(document: Document, newText: String) {
  val old = document.text
  val head = old.commonPrefixWith(newText).length
  val tail = old.substring(head).commonSuffixWith(newText.substring(head)).length
  document.replaceString(head, old.length - tail, newText.substring(head, newText.length - tail))
}
