/*
 * Owns the query box's text field state and keeps its inline references and the "@" completion
 * popup in step with the text. An EDT coroutine watches text and selection, re-anchors each
 * reference over its text, and then either starts a lookup for the "@prefix" before the caret or
 * closes the popup. Accepting an item selects the typed "@prefix" and replaces it with "@shortName
 * " plus a new inline reference over it. Pastes go to a transferable target, and images picked in
 * a file chooser become attachments, at most 25.
 */
package com.google.studiobot.controller.querybox

import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.google.studiobot.controller.CodeEditorReference
import com.google.studiobot.ui.querybox.CodeSnippetReference
import com.google.studiobot.ui.querybox.CompletionPopupEvent
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.google.studiobot.ui.querybox.QueryBoxState
import com.google.studiobot.ui.querybox.QueryBoxStateSnapshot
import com.google.studiobot.ui.querybox.QueryBoxUiState
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import java.awt.datatransfer.Transferable
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The query box of one trajectory UI. References are typed "@name": typing "@" and a prefix
 * opens the completion popup, and each accepted item becomes an inline reference over its text.
 */
class QueryBoxControllerImpl(
  private val project: Project,
  private val scope: CoroutineScope,
  @Suppress("unused") private val activeConversationId: Flow<String?>,
  private val edtDispatcher: CoroutineContext,
  defaultDispatcher: CoroutineDispatcher,
) : com.google.studiobot.controller.QueryBoxController,
  com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController {
  override val queryBoxState: QueryBoxState = QueryBoxState()

  override val completionPopupController: CompletionPopupController =
    CompletionPopupController(project, scope, edtDispatcher, defaultDispatcher)

  /**
   * The target is given this controller so that pasted content comes back in through its methods.
   */
  private val transferableTarget =
    QueryBoxTransferableTargetImpl(project, this, scope, edtDispatcher, defaultDispatcher)

  /**
   * Eagerly starts collecting at construction, so the value follows the popup state even before
   * anyone subscribes.
   */
  override val queryBoxUiState: StateFlow<QueryBoxUiState> =
    completionPopupController.uiState
      .map { QueryBoxUiState(queryBoxState, it, transferableTarget) }
      .stateIn(
        scope,
        SharingStarted.Eagerly,
        QueryBoxUiState(queryBoxState, transferableTarget = transferableTarget),
      )

  init {
    // Every edit re-places the references over their text and updates the completion.
    scope.launch(edtDispatcher) {
      val field = queryBoxState.textFieldState
      // Both text and selection are watched, so a caret move alone also runs onTextChanged and
      // opens or closes the popup as the caret enters or leaves an "@" token.
      snapshotFlow { field.text.toString() to field.selection }
        .collect { (text, selection) -> onTextChanged(text, selection) }
    }
  }

  private fun onTextChanged(text: String, selection: TextRange) {
    val references =
      queryBoxState.inlineReferences.mapNotNull { reference ->
        val range = reference.range
        // A reference is kept as is while its range still covers exactly its own text. The end
        // check keeps substring from throwing after text behind it was deleted.
        if (range.end <= text.length && text.substring(range.start, range.end) == reference.text) {
          reference
        } else {
          // The text moved: the reference follows its first occurrence, or goes with its text.
          text.indexOf(reference.text).takeIf { it >= 0 }?.let {
            // Example: "@Main.kt" at 0..8, and the user types "x " in front. The text "x @Main.kt"
            // no longer matches at 0..8, indexOf finds 2, and the range becomes 2..10.
            reference.copy(range = TextRange(it, it + reference.text.length))
          }
        }
      }
    // The list is written back only when re-anchoring changed or dropped something.
    if (references != queryBoxState.inlineReferences.toList()) setInlineReferences(references)

    // The caret is clamped to the text length so substring cannot throw.
    val beforeCaret = text.substring(0, selection.min.coerceAtMost(text.length))
    val token = COMPLETION_TOKEN.find(beforeCaret)
    // The caret counts as inside a reference from just after its "@" to its end, so a caret right
    // behind "@Main.kt" opens no popup for it.
    val insideReference = references.any { selection.min in it.range.start + 1..it.range.end }
    if (selection.collapsed && token != null && !insideReference) {
      val prefix = token.groupValues[1]
      // Example: in "see @Ma" with the caret at 7, the match is " @Ma", the prefix is "Ma", and
      // the token start is 7 - 2 - 1 = 4, the index of "@".
      completionPopupController.lookUp(prefix, beforeCaret.length - prefix.length - 1)
    } else if (completionPopupController.tokenStart >= 0) {
      completionPopupController.reset()
    }
  }

  override fun setQuery(text: String) {
    // References are cleared first so none are re-anchored into the new text.
    queryBoxState.inlineReferences.clear()
    queryBoxState.textFieldState.setTextAndPlaceCursorAtEnd(text)
  }

  override fun insertQuery(text: String) {
    // Replaces the selection, or inserts at a collapsed caret, then places the caret after the
    // insert. For example, "ab|c" with "XY" gives "abXY|c".
    queryBoxState.textFieldState.edit {
      val start = selection.min
      replace(start, selection.max, text)
      selection = TextRange(start + text.length)
    }
  }

  override fun setInlineReferences(references: List<QueryBoxState.InlineReference>) {
    queryBoxState.inlineReferences.clear()
    queryBoxState.inlineReferences.addAll(references)
  }

  override fun setSelection(selection: TextRange) {
    queryBoxState.textFieldState.edit { this.selection = selection }
  }

  override fun onCompletionAccepted(textLayoutResult: TextLayoutResult) {
    acceptCompletion()
  }

  // Replaces the "@prefix" being typed by the highlighted item's reference.
  private fun acceptCompletion() {
    val item = completionPopupController.selectedItem() ?: return
    // tokenStart is read before reset, which sets it to -1.
    val start = completionPopupController.tokenStart
    completionPopupController.reset()
    if (start < 0) return
    // Selecting from the "@" to the caret makes addReference replace the typed "@prefix". For
    // example, 4..7 in "see @Ma" yields "see @Main.kt " with the reference at 4..12.
    setSelection(TextRange(start, queryBoxState.textFieldState.selection.max))
    addReference(item)
  }

  override fun resetTextField() {
    queryBoxState.inlineReferences.clear()
    queryBoxState.textFieldState.clearText()
    resetCompletionState()
  }

  override fun restoreSnapshot(snapshot: QueryBoxStateSnapshot) {
    queryBoxState.textFieldState.edit {
      replace(0, length, snapshot.text)
      // The snapshot's selection is clamped to the restored text's length; the watcher then
      // re-anchors the restored references against that text.
      selection =
        TextRange(
          snapshot.selection.start.coerceAtMost(length),
          snapshot.selection.end.coerceAtMost(length),
        )
    }
    setInlineReferences(snapshot.inlineReferences)
    queryBoxState.imageAttachments.clear()
    queryBoxState.imageAttachments.addAll(snapshot.imageAttachments)
  }

  override fun resetCompletionState() {
    completionPopupController.reset()
  }

  override fun addReference(reference: QueryReference) {
    val text = "@${reference.shortName}"
    // The start is read before inserting, because insertQuery moves the selection. The trailing
    // space is inserted but left outside the reference's range.
    val start = queryBoxState.textFieldState.selection.min
    insertQuery("$text ")
    val added =
      QueryBoxState.InlineReference(TextRange(start, start + text.length), text, reference)
    setInlineReferences(queryBoxState.inlineReferences + added)
  }

  override fun addCodeReference(reference: CodeEditorReference) {
    val file = File(reference.filePath)
    addReference(
      CodeSnippetReference(
        fileName = file.name,
        uri = reference.filePath,
        absolutePath = reference.filePath,
        range = reference.range,
        fileIcon = KeyedIcon(AllIconsKeys.FileTypes.Text),
        parentDirectory = file.parent.orEmpty(),
        startLine = reference.startLine,
        endLine = reference.endLine,
      )
    )
  }

  override fun addImageAttachment(attachment: ImageAttachment) {
    // Once 25 attachments are held, further ones are ignored without notice.
    if (queryBoxState.imageAttachments.size < MAX_ATTACHMENTS) {
      queryBoxState.imageAttachments += attachment
    }
  }

  override fun removeImageAttachment(id: String) {
    queryBoxState.imageAttachments.removeAll { it.id == id }
  }

  override fun handleTransferable(transferable: Transferable): Boolean =
    transferableTarget.onPaste(transferable)

  override fun removeInlineReference(reference: QueryBoxState.InlineReference) {
    queryBoxState.inlineReferences.remove(reference)
  }

  override fun handleQueryBoxEvent(event: QueryBoxEvent) {
    when (event) {
      is QueryBoxEvent.Attach -> attachImages()
      is QueryBoxEvent.RemoveImageAttachment -> removeImageAttachment(event.id)
      is QueryBoxEvent.ReferenceClicked -> event.reference.referencedItem.navigate(project)
    }
  }

  // Lets the user pick images; the chosen supported ones are attached.
  private fun attachImages() {
    // Folders can be picked, but only non-folder files with a supported image extension pass the
    // filter. Oversized files show an error dialog with their name and are skipped.
    val descriptor = FileChooserDescriptorFactory.multiFilesOrDirs()
    val files = FileChooser.chooseFiles(descriptor, project, null)
    files
      .filter { QueryBoxFileHelper.isSupportedImage(project, it) }
      .mapNotNull { file ->
        QueryBoxFileHelper.toImageAttachmentOrNull(project, file) {
          showAttachmentTooLargeError(project, listOf(it))
        }
      }
      .forEach { addImageAttachment(it) }
  }

  override fun handleCompletionPopupEvent(event: CompletionPopupEvent) {
    when (event) {
      is CompletionPopupEvent.MoveSelection -> completionPopupController.moveSelection(event.delta)
      is CompletionPopupEvent.Select -> completionPopupController.select(event.index)
      is CompletionPopupEvent.Accept -> acceptCompletion()
      is CompletionPopupEvent.Dismiss -> completionPopupController.reset()
    }
  }

  override fun submitQueryOnEdt(owner: Disposable, blockingThisQueryExecution: Boolean) {
    // A blocking submission clears the text, references and popup; otherwise only the popup closes
    // and the text stays.
    if (blockingThisQueryExecution) resetTextField() else resetCompletionState()
  }

  /**
   * In the completion token, (?:^|\s) keeps "a@b" from opening a popup. [^\s@]* ends the prefix at
   * a space or a second "@", and $ ties the token to the caret.
   */
  private companion object {
    /** An "@" at the start or after a space, then the prefix typed so far. */
    val COMPLETION_TOKEN = Regex("""(?:^|\s)@([^\s@]*)$""")

    /** As the attach button's title says. */
    const val MAX_ATTACHMENTS = 25
  }
}
