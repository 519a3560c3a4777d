// Host stand-in: the IDE's FileUtil path helpers, on java.io and java.nio.
package com.intellij.openapi.util.io

import com.intellij.openapi.util.SystemInfoRt
import java.io.File

/** Path helpers; paths compare case-insensitively on Windows. */
object FileUtil {
  /** [path] with "/" separators and "." and ".." segments resolved. */
  @JvmStatic fun toCanonicalPath(path: String): String =
    File(path).toPath().normalize().toString().replace('\\', '/')

  @JvmStatic fun filesEqual(file1: File?, file2: File?): Boolean =
    if (file1 == null || file2 == null) file1 === file2
    else toCanonicalPath(file1.path).equals(toCanonicalPath(file2.path), ignoreCase = SystemInfoRt.isWindows)

  @JvmStatic fun fileHashCode(file: File?): Int =
    file?.let { toCanonicalPath(it.path).let { p -> if (SystemInfoRt.isWindows) p.lowercase() else p }.hashCode() } ?: 0

  /** [path] with the home folder shown as "~". */
  @JvmStatic fun getLocationRelativeToUserHome(path: String): String {
    val home = toCanonicalPath(System.getProperty("user.home"))
    return if (path == home || path.startsWith("$home/")) "~" + path.substring(home.length) else path
  }

  /** [path] with a leading "~" replaced by the home folder. */
  @JvmStatic fun expandUserHome(path: String): String =
    if (path == "~" || path.startsWith("~/") || path.startsWith("~\\")) System.getProperty("user.home") + path.substring(1)
    else path

  /** True when [ancestor] is [file] or above it ([strict]: above only). */
  @JvmStatic fun isAncestor(ancestor: String, file: String, strict: Boolean): Boolean {
    val a = toCanonicalPath(ancestor).trimEnd('/')
    val f = toCanonicalPath(file)
    return (!strict && f.equals(a, SystemInfoRt.isWindows)) || f.startsWith("$a/", SystemInfoRt.isWindows)
  }

  @JvmStatic fun isAncestor(ancestor: File, file: File, strict: Boolean): Boolean =
    isAncestor(ancestor.absolutePath, file.absolutePath, strict)
}
