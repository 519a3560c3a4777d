package com.google.studiobot.ui.querybox.attachments

/** An image attached to the query, shown as a thumbnail in the query box. */
sealed interface ImageAttachment {
  /** Identifies the attachment in the query box. */
  val id: String

  /** The image's MIME type, e.g. "image/png". */
  val mimeType: String

  /** The name shown for the attachment. */
  val displayName: String

  /** Reads the image's bytes. */
  fun readBytes(): ByteArray
}
