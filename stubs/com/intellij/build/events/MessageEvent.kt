// Host stand-in: the IDE's build MessageEvent, of which only the message kinds are used.
package com.intellij.build.events

/** A message of a build. */
interface MessageEvent {
  /** The severity of a build message. */
  enum class Kind {
    ERROR,
    WARNING,
    INFO,
    STATISTICS,
    SIMPLE,
  }
}
