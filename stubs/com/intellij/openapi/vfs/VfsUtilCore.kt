// Host stand-in: the IDE's VfsUtilCore helpers on paths.
package com.intellij.openapi.vfs

import java.io.File

/** Path and URL helpers for [VirtualFile]s. */
open class VfsUtilCore {
  companion object {
    @JvmStatic fun virtualToIoFile(file: VirtualFile): File = File(file.path)

    @JvmStatic fun fileToUrl(file: File): String = StandardFileSystems.FILE_PROTOCOL_PREFIX + file.absolutePath

    @JvmStatic fun pathToUrl(path: String): String = StandardFileSystems.FILE_PROTOCOL_PREFIX + path

    @JvmStatic fun urlToPath(url: String): String = url.substringAfter("://")

    /** True when [ancestor] is [file] or above it ([strict]: above only). */
    @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
      val a = ancestor.path.trimEnd('/')
      return (!strict && file.path == a) || file.path.startsWith("$a/")
    }

    /** [file]'s path below [ancestor] with "/", or null when it is not below. */
    @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? =
      getRelativePath(file, ancestor, '/')

    @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile, separator: Char): String? {
      if (!isAncestor(ancestor, file, false)) return null
      return file.path.removePrefix(ancestor.path.trimEnd('/')).trimStart('/').replace('/', separator)
    }

    @JvmStatic fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), file.charset)
  }
}
