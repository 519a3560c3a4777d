package com.google.studiobot.ui.querybox.attachments

import java.util.UUID

/** A pasted image held in memory: [data] bytes of [mimeType]. */
class InMemoryImageAttachment(
  val data: ByteArray,
  override val mimeType: String,
  override val displayName: String = "image",
  override val id: String = UUID.randomUUID().toString(),
) : ImageAttachment {
  override fun readBytes(): ByteArray = data
}
