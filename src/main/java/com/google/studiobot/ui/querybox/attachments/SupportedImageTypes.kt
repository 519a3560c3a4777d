package com.google.studiobot.ui.querybox.attachments

import com.google.studiobot.datamodel.data.MimeType

/** The image types the query box accepts as attachments, with their file extensions. */
object SupportedImageTypes {
  private val extensionsByMimeType =
    mapOf(
      MimeType.PNG to listOf("png"),
      MimeType.JPEG to listOf("jpg", "jpeg"),
      MimeType.WEBP to listOf("webp"),
      MimeType.GIF to listOf("gif"),
    )

  /** The largest attachment accepted, in bytes. */
  const val MAX_SIZE_BYTES: Long = 7L * 1024 * 1024

  /** The extensions of [mimeType], the usual one first, or null for an unsupported type. */
  fun extensionsForMimeTypeOrNull(mimeType: String): List<String>? = extensionsByMimeType[mimeType]

  /** The MIME type of files with [extension], or null for an unsupported one. */
  fun mimeTypeForExtensionOrNull(extension: String): String? =
    extensionsByMimeType.entries.firstOrNull { extension.lowercase() in it.value }?.key
}
