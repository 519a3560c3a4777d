// Host stand-in: the IDE's VirtualFile; LocalVirtualFile puts it on java.nio.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.file.Path

/** A file or directory of a [VirtualFileSystem]. */
abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  abstract val fileSystem: VirtualFileSystem
  abstract val isDirectory: Boolean
  abstract val isValid: Boolean
  abstract val parent: VirtualFile?
  abstract val children: Array<VirtualFile>
  abstract val length: Long
  abstract val timeStamp: Long
  abstract val isWritable: Boolean

  abstract fun contentsToByteArray(): ByteArray

  abstract fun setBinaryContent(content: ByteArray)

  abstract fun getOutputStream(requestor: Any?): OutputStream

  abstract fun delete(requestor: Any?)

  val url: String
    get() = "${fileSystem.protocol}://$path"

  val presentableUrl: String
    get() = path

  val canonicalPath: String?
    get() = path

  /** The file itself: the stand-in resolves no links. */
  val canonicalFile: VirtualFile?
    get() = this

  val extension: String?
    get() = name.substringAfterLast('.', "").ifEmpty { null }

  val nameWithoutExtension: String
    get() = name.substringBeforeLast('.')

  /** The file's type, from its name. */
  val fileType: com.intellij.openapi.fileTypes.FileType
    get() = com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFile(this)

  open val charset: Charset
    get() = Charsets.UTF_8

  val inputStream: InputStream
    get() = contentsToByteArray().inputStream()

  open val isInLocalFileSystem: Boolean
    get() = false

  fun exists(): Boolean = isValid

  fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }

  /** The file at [relPath] below this directory ("/"-separated; ".." climbs). */
  fun findFileByRelativePath(relPath: String): VirtualFile? =
    relPath.split('/').filter { it.isNotEmpty() && it != "." }.fold(this as VirtualFile?) { dir, part ->
      if (part == "..") dir?.parent else dir?.findChild(part)
    }

  open fun createChildData(requestor: Any?, name: String): VirtualFile =
    throw java.io.IOException("Read-only file system: $path")

  open fun createChildDirectory(requestor: Any?, name: String): VirtualFile =
    throw java.io.IOException("Read-only file system: $path")

  /** Sets the content to [text] in UTF-8. */
  fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long) = setBinaryContent(content)

  open fun toNioPath(): Path = throw UnsupportedOperationException("Not a local file: $path")

  open fun refresh(asynchronous: Boolean, recursive: Boolean) {}

  override fun equals(other: Any?): Boolean =
    other is VirtualFile && other.fileSystem == fileSystem && other.path == path

  override fun hashCode(): Int = path.hashCode()

  override fun toString(): String = url
}

/** The java.nio path of a local file, or null. */
fun VirtualFile.toNioPathOrNull(): Path? = if (isInLocalFileSystem) toNioPath() else null

/** The file's document, or null for a binary file or directory. */
fun VirtualFile.findDocument(): com.intellij.openapi.editor.Document? =
  com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(this)

/** Reads the file as UTF-8 text. */
fun VirtualFile.readText(): String = String(contentsToByteArray(), charset)

/** Writes [text] as the file's content. */
fun VirtualFile.writeText(text: String) = setBinaryContent(text.toByteArray(charset))
