// Host stand-in: the IDE's LogcatMessage, one log entry.
package com.android.tools.idea.logcat.message

/** One log entry. */
class LogcatMessage(val header: LogcatHeader, val message: String)
