// Host stand-in: the IDE's DiffContentFactory, making the sides of a diff.
package com.intellij.diff

import com.intellij.diff.contents.DocumentContent
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project

/** Makes the sides of a diff. */
class DiffContentFactory private constructor() {
  /** A side holding [text] of [type]. */
  fun create(project: Project?, text: String, type: FileType?): DocumentContent =
    DocumentContent(text, type)

  companion object {
    private val instance = DiffContentFactory()

    @JvmStatic fun getInstance(): DiffContentFactory = instance
  }
}
