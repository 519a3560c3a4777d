// Host stand-in: the IDE's SimpleDiffRequest, two sides of a diff with their titles.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

/** [content1] against [content2], under [title1] and [title2]. */
class SimpleDiffRequest(
  override val title: String?,
  val content1: DiffContent,
  val content2: DiffContent,
  val title1: String?,
  val title2: String?,
) : ContentDiffRequest() {
  /** The two sides. */
  override val contents: List<DiffContent>
    get() = listOf(content1, content2)
}
