package com.android.studio.ml

import com.intellij.openapi.vfs.VirtualFile

/** A file a transform changed. */
sealed class ModifiedFile {
  abstract val file: VirtualFile

  /** [file] with its new text [newContent]. */
  data class EditedFile(override val file: VirtualFile, val newContent: String) : ModifiedFile()
}
