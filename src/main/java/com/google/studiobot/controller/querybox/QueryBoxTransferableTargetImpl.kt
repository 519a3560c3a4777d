/*
 * Accepts drag-and-drop and paste transfers into the query box and turns them into query text,
 * image attachments and file references. Drops and pastes both go through handleDrop. It first
 * checks canDropOrPaste, inserts any text straight away on the calling thread, and then launches
 * processDroppedContent on the default dispatcher to handle files and images. That coroutine
 * builds attachments and references off the UI thread, then switches to the EDT dispatcher to hand
 * them to the controller. The enter, exit and end callbacks, and handleDrop itself, toggle
 * showDragAndDropUi on the shared controller state.
 */
package com.google.studiobot.controller.querybox

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange

import com.google.studiobot.ui.querybox.QueryBoxTransferableTarget
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.VisibleForTesting

/**
 * Implementation of [QueryBoxTransferableTarget] that handles drag and drop
 * as well as paste operations.
 */
class QueryBoxTransferableTargetImpl(
  private val project: Project,
  private val queryBoxController: QueryBoxController,
  private val scope: CoroutineScope,
  private val edtDispatcher: CoroutineContext,
  private val defaultDispatcher: CoroutineDispatcher,
) : QueryBoxTransferableTarget {

  /**
   * Holds the coroutine launched by the most recent drop or paste, so tests can wait for it; it is
   * null when that transfer carried no files and no image.
   */
  @get:VisibleForTesting
  var lastJob: Job? = null
    private set

  /**
   * True if either text flavor or the image flavor is offered, or a file list has at least one
   * matching file; handleDrop uses the same check to refuse a transfer.
   */
  override fun canDropOrPaste(transferable: Transferable): Boolean {
    return transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ||
      transferable.isDataFlavorSupported(annotatedStringFlavor) ||
      transferable.isDataFlavorSupported(DataFlavor.imageFlavor) ||
      transferable.containsSupportedFiles()
  }

  // Any failure while reading the file list is treated as "supported".
  fun Transferable.containsSupportedFiles(): Boolean {
    if (!isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false
    return runCatching {
        (getTransferData(DataFlavor.javaFileListFlavor) as List<File>).any {
          QueryBoxFileHelper.isSupportedImageFast(it) ||
            QueryBoxFileHelper.isSupportedTextOrDirectoryFast(it)
        }
      }
      .getOrDefault(true)
  }

  override fun onDrop(event: DragAndDropEvent): Boolean {
    return handleDrop(event.awtTransferable)
  }

  override fun onPaste(transferable: Transferable): Boolean {
    return handleDrop(transferable)
  }

  private fun extractTextFromTransferable(transferable: Transferable): String? {
    return when {
      // The annotated flavor is tried first, so when both flavors are offered only its plain text
      // is used; a read failure or wrong type there yields null, with no fallback to the string
      // flavor.
      transferable.isDataFlavorSupported(annotatedStringFlavor) ->
        runCatching { (transferable.getTransferData(annotatedStringFlavor) as? AnnotatedString)?.text }
          .getOrNull()
      transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ->
        runCatching { transferable.getTransferData(DataFlavor.stringFlavor) as? String }
          .getOrNull()
      else -> null
    }
  }

  private fun handleDrop(transferable: Transferable): Boolean {
    // The overlay is hidden before the check so it is cleared even when the transfer is refused.
    queryBoxController.queryBoxState.apply { showDragAndDropUi = false }

    if (!canDropOrPaste(transferable)) return false

    val files: List<File>? =
      if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        runCatching { transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<File> }
          .getOrNull()
      } else {
        null
      }

    val image: java.awt.Image? =
      if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
        // This returns a java.awt.Image object, that can be passed
        // to `loadImageAttachment`
        runCatching { transferable.getTransferData(DataFlavor.imageFlavor) as? Image }
          .getOrNull()
      } else {
        null
      }

    val text = extractTextFromTransferable(transferable)

    // Text is inserted synchronously, before and regardless of any files or image in the same
    // transfer.
    text?.let { queryBoxController.insertQuery(it) }

    // No background work is needed, so no job is launched; success is still reported even if no
    // text could be read.
    if (files == null && image == null) {
      lastJob = null
      return true
    }

    lastJob = scope.launch(defaultDispatcher) { processDroppedContent(files, image) }
    return true
  }

  @RequiresBackgroundThread
  private suspend fun processDroppedContent(
    files: List<File>?,
    image: java.awt.Image?,
  ) {
    val imageAttachments = mutableListOf<ImageAttachment>()
    val textReferences = mutableListOf<QueryReference>()

    // Files that resolve to no virtual file are skipped. Each remaining file becomes an image
    // attachment if it passes the image check, otherwise a reference if it passes the
    // text-or-directory check, otherwise nothing.
    files?.forEach { file ->
      val virtualFile = QueryBoxFileHelper.getVirtualFile(file) ?: return@forEach
      if (QueryBoxFileHelper.isSupportedImage(project, virtualFile)) {
        // This coroutine runs on the default dispatcher, so the size error is posted with
        // invokeLater rather than shown directly; a null result adds no attachment.
        QueryBoxFileHelper.toImageAttachmentOrNull(project, virtualFile) { fileName ->
          ApplicationManager.getApplication().invokeLater {
            showAttachmentTooLargeError(project, listOf(fileName))
          }
        }
          ?.let { imageAttachments.add(it) }
      } else if (QueryBoxFileHelper.isSupportedTextOrDirectory(virtualFile)) {
        textReferences.add(QueryBoxFileHelper.toFileReference(project, virtualFile))
      }
    }

    image
      ?.let { loadImageAttachment(it, project) }
      ?.let { imageAttachments.add(it) }

    // Controller state is changed only on the EDT dispatcher, and image attachments are added
    // before any references.
    withContext(edtDispatcher) {
      imageAttachments.forEach { queryBoxController.addImageAttachment(it) }
      if (textReferences.isNotEmpty()) {
        // Move the cursor to the end if references are being added.
        val endOffset = queryBoxController.queryBoxState.textFieldState.text.length
        queryBoxController.setSelection(TextRange(endOffset, endOffset))
        textReferences.forEach { queryBoxController.addReference(it) }
      }
    }
  }

  override fun onEntered(event: DragAndDropEvent) {
    // Entering shows the overlay; exiting, ending and handleDrop hide it.
    queryBoxController.queryBoxState.run { showDragAndDropUi = true }
  }

  override fun onExited(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.run { showDragAndDropUi = false }
  }

  override fun onEnded(event: DragAndDropEvent) {
    queryBoxController.queryBoxState.run { showDragAndDropUi = false }
  }
}
