// Host stand-in: the App Quality Insights Event, one crash report.
package com.android.tools.idea.insights.model.event

/** A crash: the exceptions of its stack trace, outermost first. */
class Event(val stacktraceGroup: StacktraceGroup) {
  /** The stack trace as Java prints it. */
  fun prettyStackTrace(): String =
    stacktraceGroup.exceptions.joinToString("\n") {
      it.rawExceptionMessage + "\n" + it.frames.joinToString("\n") { f -> "    at $f" }
    }

  /** The exceptions of a crash. */
  class StacktraceGroup(val exceptions: List<ExceptionStack>)

  /** One exception: its message line and its frames such as `com.example.Foo.bar(Foo.kt:12)`. */
  class ExceptionStack(val rawExceptionMessage: String, val frames: List<String>)
}
