package com.android.studio.ml.bot.context

/** Something the user did in the IDE, told to the agent as one line of its history. */
sealed class IdeEvent {
  /** When it happened, epoch milliseconds. */
  val timestamp: Long = System.currentTimeMillis()

  /** The run configuration [name] was started. */
  class BuildStarted(val name: String) : IdeEvent() {
    override fun toString() = "Run configuration '$name' started"
  }

  /** The run configuration [name] ended, with success if [success]. */
  class BuildFinished(val name: String, val success: Boolean) : IdeEvent() {
    override fun toString() =
      "Run configuration '$name' finished " + if (success) "successfully" else "with a failure"
  }

  /** The user sent [message] in the chat. */
  class ChatMessageSent(val message: String) : IdeEvent() {
    override fun toString() = "Chat message sent: $message"
  }

  /** Changes were resolved, as told by [summary]. */
  class ChangesResolved(val summary: String) : IdeEvent() {
    override fun toString() = "Changes resolved: $summary"
  }
}

/** An [IdeEvent] about the file at [path]; it is left out when the file is excluded from agents. */
interface FileEvent {
  val path: String?
}
