// Host stand-in: the IDE's MIME type lookup by file extension.
package com.android.tools.idea.studiobot.mimetype

import com.android.tools.idea.studiobot.MimeType

/** The MIME type of files with [extension], or null when it is not known. */
fun MimeType.Companion.fromExtension(extension: String): MimeType? =
  when (extension.lowercase()) {
    "png" -> MimeType.PNG
    "jpg", "jpeg" -> MimeType.JPEG
    "webp" -> MimeType("image/webp")
    "gif" -> MimeType("image/gif")
    "txt" -> MimeType("text/plain")
    "diff", "patch" -> MimeType.DIFF
    else -> null
  }
