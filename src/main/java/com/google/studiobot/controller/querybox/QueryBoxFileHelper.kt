package com.google.studiobot.controller.querybox

import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Path

/** Decides what a file dropped on or pasted into the query box becomes. */
object QueryBoxFileHelper {
  // Binary files that are no use as a text reference.
  private val BINARY_EXTENSIONS =
    setOf("class", "jar", "zip", "apk", "aab", "so", "dex", "exe", "bin", "pdf", "ico")

  /** True if [file]'s name says it is a supported image (no disk access). */
  fun isSupportedImageFast(file: File): Boolean =
    SupportedImageTypes.mimeTypeForExtensionOrNull(file.extension) != null

  /** True if [file]'s name says it is a text file or a folder (no disk access). */
  fun isSupportedTextOrDirectoryFast(file: File): Boolean =
    file.extension.lowercase() !in BINARY_EXTENSIONS && !isSupportedImageFast(file)

  /** The virtual file of [file], or null if there is none. */
  fun getVirtualFile(file: File): VirtualFile? =
    LocalFileSystem.getInstance().findFileByIoFile(file)

  /** True if [file] is an image the model takes. */
  @Suppress("UNUSED_PARAMETER")
  fun isSupportedImage(project: Project, file: VirtualFile): Boolean =
    !file.isDirectory && mimeTypeOf(file) != null

  /** True if [file] is a folder or a text file. */
  fun isSupportedTextOrDirectory(file: VirtualFile): Boolean =
    file.isDirectory || file.extension.orEmpty().lowercase() !in BINARY_EXTENSIONS

  /**
   * [file] as an attachment, or null (after telling [onTooLarge] its name) when it is larger than
   * the model takes.
   */
  @Suppress("UNUSED_PARAMETER")
  fun toImageAttachmentOrNull(
    project: Project,
    file: VirtualFile,
    onTooLarge: (String) -> Unit,
  ): ImageAttachment? {
    val mimeType = mimeTypeOf(file) ?: return null
    if (file.length > SupportedImageTypes.MAX_SIZE_BYTES) {
      onTooLarge(file.name)
      return null
    }
    return ImageFileAttachment(File(file.path), mimeType)
  }

  private fun mimeTypeOf(file: VirtualFile): String? =
    SupportedImageTypes.mimeTypeForExtensionOrNull(file.extension.orEmpty())

  /** [file] as a reference to a file or folder. */
  @Suppress("UNUSED_PARAMETER")
  fun toFileReference(project: Project, file: VirtualFile): QueryReference =
    FileReference(
      Path.of(file.path),
      file.path,
      if (file.isDirectory) QueryReference.Category.FOLDERS else QueryReference.Category.FILES,
      file.name,
    )
}
