package com.google.studiobot.ui.querybox

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import com.google.studiobot.ui.querybox.attachments.ImageAttachment

/** The editable content of the query box: text, inline references and image attachments. */
class QueryBoxState {
  /** The query text and its selection. */
  val textFieldState: TextFieldState = TextFieldState()

  /** The references typed into the text, each over its range of the text. */
  val inlineReferences: SnapshotStateList<InlineReference> = mutableStateListOf()

  /** The images attached to the query. */
  val imageAttachments: SnapshotStateList<ImageAttachment> = mutableStateListOf()

  /** True while something is dragged over the query box. */
  var showDragAndDropUi: Boolean by mutableStateOf(false)

  /** A copy of the content, to restore later with [QueryBoxStateSnapshot]. */
  fun snapshot(): QueryBoxStateSnapshot =
    QueryBoxStateSnapshot(
      text = textFieldState.text.toString(),
      selection = textFieldState.selection,
      inlineReferences = inlineReferences.toList(),
      imageAttachments = imageAttachments.toList(),
    )

  /** The reference [referencedItem], shown as [text] over [range] of the query text. */
  data class InlineReference(
    val range: TextRange,
    val text: String,
    val referencedItem: QueryReference,
  )
}
