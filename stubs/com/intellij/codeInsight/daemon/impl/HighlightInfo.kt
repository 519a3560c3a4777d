// Host stand-in: the IDE's HighlightInfo, one problem the code analysis found.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity

/** A problem of [severity] at [startOffset]..[endOffset] of a document. */
class HighlightInfo(
  val severity: HighlightSeverity,
  val description: String,
  val startOffset: Int,
  val endOffset: Int,
)
