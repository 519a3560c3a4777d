// Host stand-in: the IDE's assistant MIME type helpers.
package com.android.tools.idea.studiobot.mimetype

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.net.URLConnection

/** The MIME type of [file], from its name; null when it is not known. */
fun MimeType.Companion.forVirtualFile(project: Project, file: VirtualFile): MimeType? =
  URLConnection.guessContentTypeFromName(file.name)?.let { MimeType(it) }

/** Whether this is an image type. */
val MimeType.isImage: Boolean
  get() = mimeType.startsWith("image/")

/** A readable name of the type: its subtype without an `x-` prefix, capitalised. */
fun MimeType.displayName(): String =
  mimeType.substringAfterLast('/').removePrefix("x-").replaceFirstChar { it.uppercase() }

/** The language tag of a markdown code block of this type, e.g. "kotlin"; null for non-text. */
fun MimeType.markdownLanguageName(): String? =
  mimeType.takeIf { it.startsWith("text/") }?.substringAfter('/')?.removePrefix("x-")
