package com.google.studiobot.ui.querybox

import androidx.compose.ui.draganddrop.DragAndDropEvent
import java.awt.datatransfer.Transferable

/** Takes what is dropped on or pasted into the query box: text, images and files. */
interface QueryBoxTransferableTarget {
  /** True if [transferable] holds something the query box takes. */
  fun canDropOrPaste(transferable: Transferable): Boolean

  /** Takes the content of a drop; true if it was taken. */
  fun onDrop(event: DragAndDropEvent): Boolean

  /** Takes pasted content; true if it was taken. */
  fun onPaste(transferable: Transferable): Boolean

  /** A drag entered the query box. */
  fun onEntered(event: DragAndDropEvent)

  /** A drag left the query box. */
  fun onExited(event: DragAndDropEvent)

  /** A drag ended, dropped or not. */
  fun onEnded(event: DragAndDropEvent)
}
