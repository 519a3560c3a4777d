package com.google.studiobot.ui.querybox.attachments

import java.io.File
import java.util.UUID

/** An image file of [mimeType] attached to the query. */
class ImageFileAttachment(
  val file: File,
  override val mimeType: String,
  override val id: String = UUID.randomUUID().toString(),
) : ImageAttachment {
  override val displayName: String
    get() = file.name

  override fun readBytes(): ByteArray = file.readBytes()
}
