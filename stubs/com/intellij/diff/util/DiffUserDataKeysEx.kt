// Host stand-in: the IDE's DiffUserDataKeysEx, keys that tune how a diff is shown.
package com.intellij.diff.util

import com.intellij.openapi.util.Key
import java.util.function.IntUnaryOperator

/** Keys a diff request or content may carry. */
object DiffUserDataKeysEx {
  /** True hides the titles above the editors of a request. */
  @JvmField val EDITORS_HIDE_TITLE: Key<Boolean> = Key.create("Diff.EditorsHideTitle")

  /** Maps the line numbers shown for a content (1-based) to others. */
  @JvmField
  val LINE_NUMBER_CONVERTOR: Key<IntUnaryOperator> = Key.create("Diff.LineNumberConvertor")
}
