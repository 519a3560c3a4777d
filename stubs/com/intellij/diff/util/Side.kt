// Host stand-in: the IDE's diff Side, the left (before) or right (after) side of a diff.
package com.intellij.diff.util

/** A side of a two-sided diff. */
enum class Side {
  LEFT,
  RIGHT,
}
