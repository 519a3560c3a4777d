// Host stand-in: the IDE's UI dump result.
package com.android.tools.idea.ui.uidump

import java.awt.Rectangle

/**
 * A UI dump: the hierarchy [xml], the regions of views that are not accessibility friendly
 * ([nafRegions]) and, when the dump failed, [error].
 */
class UiDump(val xml: String, val nafRegions: List<Rectangle>, val error: String = "") {
  /** Whether the dump failed. */
  fun hasError(): Boolean = error.isNotEmpty()
}
