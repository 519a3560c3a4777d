// Host stand-in: the IDE's FileTypeManager, which tells a file's type by its name.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.vfs.VirtualFile

/** Tells the [FileType] of files by their extension. */
class FileTypeManager private constructor() {
  /** The type of a file named [fileName]. */
  fun getFileTypeByFileName(fileName: String): FileType {
    val extension = fileName.substringAfterLast('.', "").lowercase()
    return FileType(extension.uppercase().ifEmpty { "TEXT" }, extension, extension in BINARY)
  }

  /** The type of [file]. */
  fun getFileTypeByFile(file: VirtualFile): FileType = getFileTypeByFileName(file.name)

  companion object {
    private val BINARY =
      setOf(
        "png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "jar", "aar", "zip", "class", "dex",
        "apk", "so", "pdf", "ttf", "otf", "keystore", "jks", "bin",
      )
    private val instance = FileTypeManager()

    @JvmStatic fun getInstance(): FileTypeManager = instance
  }
}
