// Host stand-in: the IDE's ContentDiffRequest, a diff request of contents.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

/** A diff request of [contents], before first. */
abstract class ContentDiffRequest : DiffRequest() {
  abstract val contents: List<DiffContent>
}
