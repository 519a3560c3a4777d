package com.google.studiobot.ui.querybox

import androidx.compose.ui.text.TextRange
import com.google.studiobot.ui.querybox.attachments.ImageAttachment

/** The content of a query box at one moment, e.g. the draft of a conversation. */
data class QueryBoxStateSnapshot(
  val text: String,
  val selection: TextRange,
  val inlineReferences: List<QueryBoxState.InlineReference>,
  val imageAttachments: List<ImageAttachment>,
) {
  /** True when there is nothing to restore. */
  fun isEmpty(): Boolean = text.isEmpty() && imageAttachments.isEmpty()
}
