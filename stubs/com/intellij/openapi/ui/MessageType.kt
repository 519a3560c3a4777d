// Host stand-in: the IDE's MessageType, the kind of a balloon message.
package com.intellij.openapi.ui

/** The kind of a message. */
enum class MessageType {
  INFO,
  WARNING,
  ERROR,
}
