package com.google.tools.intellij.aiplugin.util

import java.nio.file.Files
import java.nio.file.Paths

/** Helpers for comparing file versions. */
object DiffUtils {
  /** The text of the file at [path] on disk, or null when it cannot be read. */
  fun getFileContent(path: String): String? = runCatching {
    Files.readString(Paths.get(path))
  }.getOrNull()
}
