package com.google.studiobot.datamodel.data

/** MIME types of the blobs the tools create. */
object MimeType {
  const val PNG = "image/png"
  const val JPEG = "image/jpeg"
  const val WEBP = "image/webp"
  const val GIF = "image/gif"
  const val TEXT = "text/plain"
}
