// Host stand-in: the IDE's ContentRevision, one version of a file's content.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vcs.FilePath

/** The content of [file] in one version, read by [loader] when asked for. */
class ContentRevision(val file: FilePath, private val loader: () -> String?) {
  /** The text of this version, or null when it cannot be read. */
  val content: String?
    get() = loader()
}
