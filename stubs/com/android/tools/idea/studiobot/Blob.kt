// Host stand-in: the IDE's assistant Blob, binary content with its MIME type.
package com.android.tools.idea.studiobot

/** Binary content, such as an image, with its [mimeType]. */
class Blob(val data: ByteArray, val mimeType: MimeType)
