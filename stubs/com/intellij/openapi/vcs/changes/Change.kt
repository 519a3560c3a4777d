// Host stand-in: the IDE's Change, one file's change between two versions.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vfs.VirtualFile

/**
 * A change of one file: no [beforeRevision] for an added file, no [afterRevision] for a deleted
 * one.
 */
class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
  /** The changed file, when it still exists. */
  val virtualFile: VirtualFile?
    get() = afterRevision?.file?.virtualFile

  override fun toString(): String = "Change(${(afterRevision ?: beforeRevision)?.file})"
}
