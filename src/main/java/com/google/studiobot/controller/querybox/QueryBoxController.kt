package com.google.studiobot.controller.querybox

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import com.google.studiobot.ui.querybox.CompletionPopupEvent
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.google.studiobot.ui.querybox.QueryBoxState
import com.google.studiobot.ui.querybox.QueryBoxStateSnapshot
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.datatransfer.Transferable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Public interface for the query box controller. Methods that mutate state or interact with the UI
 * are pinned to the EDT via [RequiresEdt] and must only be called from the EDT.
 */
interface QueryBoxController {
  /** The completion popup controller used to manage autocompletion. */
  val completionPopupController: CompletionPopupController

  /** The current state of the query box. */
  val queryBoxState: QueryBoxState

  /**
   * Sets the query text.
   *
   * @param text The full query to set.
   */
  @RequiresEdt fun setQuery(text: String)

  /**
   * Inserts text into the query.
   *
   * @param text The text to insert.
   */
  @RequiresEdt fun insertQuery(text: String)

  /**
   * Updates the list of known inline references.
   *
   * @param references The list of inline references to track.
   */
  @RequiresEdt fun setInlineReferences(references: List<QueryBoxState.InlineReference>)

  /**
   * Updates the current text selection in the query field.
   *
   * @param selection The new selection start/end position.
   */
  @RequiresEdt fun setSelection(selection: TextRange)

  /**
   * Called when a completion is accepted.
   *
   * @param textLayoutResult The layout of the query text.
   */
  @RequiresEdt fun onCompletionAccepted(textLayoutResult: TextLayoutResult)

  /** Resets the query box text field. */
  @RequiresEdt fun resetTextField()

  /**
   * Restores a previously saved snapshot into the query box and completion state.
   *
   * @param snapshot The snapshot to restore.
   */
  @RequiresEdt fun restoreSnapshot(snapshot: QueryBoxStateSnapshot)

  /** Resets the completion state. */
  fun resetCompletionState()

  /**
   * Adds a reference to the query.
   *
   * @param reference The reference to add.
   */
  fun addReference(reference: QueryReference)

  /**
   * Adds an image attachment.
   *
   * @param attachment The image attachment to add.
   */
  fun addImageAttachment(attachment: ImageAttachment)

  /**
   * Removes an image attachment from the list.
   *
   * @param id The ID of the attachment to remove.
   */
  fun removeImageAttachment(id: String)

  // Paste and Reference Handling

  /**
   * Handles pasted content. Returns `true` if any supported content was handled, `false` if the
   * [transferable] had no usable content.
   *
   * @param transferable The clipboard content.
   */
  @RequiresEdt fun handleTransferable(transferable: Transferable): Boolean

  /**
   * Removes an inline reference from the known references list.
   *
   * @param reference The inline reference to remove.
   */
  @RequiresEdt fun removeInlineReference(reference: QueryBoxState.InlineReference)

  /**
   * Dispatches a generic query box event to the appropriate handler.
   *
   * @param event The event to handle.
   */
  @RequiresEdt fun handleQueryBoxEvent(event: QueryBoxEvent)

  /**
   * Dispatches a generic completion popup event.
   *
   * @param event The event to handle.
   */
  @RequiresEdt fun handleCompletionPopupEvent(event: CompletionPopupEvent)

  companion object {
    /**
     * Creates a new instance of [QueryBoxControllerImpl].
     *
     * @param project The project scope.
     * @param scope The coroutine scope for background tasks.
     * @param activeConversationId A Flow emitting the current active conversation ID (or null).
     * @param edtDispatcher Coroutine dispatcher for EDT thread operations.
     * @param defaultDispatcher Coroutine dispatcher for background or default thread operations.
     * @return A new instance of [QueryBoxControllerImpl].
     */
    fun create(
      project: Project,
      scope: CoroutineScope,
      activeConversationId: Flow<String?>,
      edtDispatcher: CoroutineContext,
      defaultDispatcher: CoroutineDispatcher,
    ): QueryBoxController =
      QueryBoxControllerImpl(project, scope, activeConversationId, edtDispatcher, defaultDispatcher)
  }
}
