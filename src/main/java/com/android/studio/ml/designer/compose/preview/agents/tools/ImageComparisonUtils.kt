package com.android.studio.ml.designer.compose.preview.agents.tools

import java.io.File
import java.util.Locale

/** Helpers shared by the image comparison tools. */
object ImageComparisonUtils {
  /** The MIME type of the image [file] by its extension; PNG for anything unknown. */
  fun getMimeType(file: File): String =
    when (file.extension.lowercase(Locale.US)) {
      "jpg",
      "jpeg" -> "image/jpeg"
      "webp" -> "image/webp"
      "gif" -> "image/gif"
      else -> "image/png"
    }
}
