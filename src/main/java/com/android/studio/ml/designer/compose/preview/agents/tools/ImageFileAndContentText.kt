/*
 * Loads an image file's bytes with a MIME type chosen from its extension, and turns a flow of
 * content parts into one text string. Both are suspend helpers, and the disk read runs on the IO
 * dispatcher.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

internal suspend fun readImageFile(filePath: String): Pair<ByteArray, MimeType>? {
  val file = File(filePath)
  val data =
    withContext(Dispatchers.IO) { if (file.exists()) file.readBytes() else null } ?: return null
  // The extension is lowercased first, so "shot.JPG" is looked up as "jpg"; when fromExtension
  // returns null, PNG is used.
  val mimeType = MimeType.fromExtension(file.extension.lowercase()) ?: MimeType.PNG
  return data to mimeType
}

/**
 * Waits for the flow to complete, keeps only text parts, joins them with no separator, then trims
 * the outer whitespace.
 */
internal suspend fun Flow<Content>.collectText(): String =
  toList().filterIsInstance<Content.TextContent>().joinToString("") { it.text }.trim()
