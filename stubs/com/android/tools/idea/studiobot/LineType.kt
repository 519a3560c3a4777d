// Host stand-in: the IDE's assistant LineType, the kind of a line of a diff hunk.
package com.android.tools.idea.studiobot

/** What a line of a diff hunk is. */
enum class LineType {
  /** In both texts. */
  CONTEXT,
  /** In the new text only. */
  ADDED,
  /** In the old text only. */
  REMOVED,
}
