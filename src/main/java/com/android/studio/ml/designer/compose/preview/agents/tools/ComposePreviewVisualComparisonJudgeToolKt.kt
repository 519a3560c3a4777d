/*
 * Reads an image file's bytes off the main thread and pairs them with the MIME type string that
 * ImageComparisonUtils gives for the file.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun readImageFile(filePath: String): Pair<ByteArray, String>? {
  val file = File(filePath)
  // A missing file yields null here, so the function returns null before any MIME lookup.
  val data =
    withContext(Dispatchers.IO) { if (file.exists()) file.readBytes() else null } ?: return null
  val mimeType = ImageComparisonUtils.getMimeType(file)
  return data to mimeType
}
