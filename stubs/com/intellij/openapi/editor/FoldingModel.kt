// Host stand-in: the IDE's FoldingModel, the fold regions of an editor; they are kept, not drawn.
package com.intellij.openapi.editor

import java.util.concurrent.CopyOnWriteArrayList

/** The fold regions of an editor. */
class FoldingModel {
  private val regions = CopyOnWriteArrayList<FoldRegion>()

  val allFoldRegions: Array<FoldRegion>
    get() = regions.toTypedArray()

  /** Runs [operation], which changes the regions. */
  fun runBatchFoldingOperation(operation: Runnable) = operation.run()

  /** A region of [startOffset]..[endOffset]; null if it overlaps a region without nesting. */
  fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion? {
    val crossing = regions.any { r ->
      r.startOffset < endOffset && startOffset < r.endOffset &&
        !(r.startOffset <= startOffset && endOffset <= r.endOffset) &&
        !(startOffset <= r.startOffset && r.endOffset <= endOffset)
    }
    if (crossing || startOffset >= endOffset) return null
    return FoldRegion(startOffset, endOffset, placeholderText).also { regions += it }
  }

  fun removeFoldRegion(region: FoldRegion) {
    regions.remove(region)
  }
}
