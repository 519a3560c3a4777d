// Host stand-in: the IDE's assistant MimeType, a MIME type string.
package com.android.tools.idea.studiobot

/** A MIME type such as "image/png". */
@JvmInline
value class MimeType(val mimeType: String) {
  override fun toString(): String = mimeType

  companion object {
    val PNG = MimeType("image/png")
    val JPEG = MimeType("image/jpeg")
    val DIFF = MimeType("text/x-diff")
    val UNKNOWN = MimeType("application/octet-stream")
  }
}
