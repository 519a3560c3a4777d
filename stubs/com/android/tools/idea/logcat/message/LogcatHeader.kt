// Host stand-in: the IDE's LogcatHeader, the header of one log entry.
package com.android.tools.idea.logcat.message

import java.time.Instant

/** Who wrote a log entry, and when. */
class LogcatHeader(val applicationId: String, val tag: String, val timestamp: Instant) {
  /** The header as logcat prints it, e.g. `2026-01-01T10:00:00Z com.example.app MainActivity`. */
  fun format(): String = "$timestamp $applicationId $tag"
}
