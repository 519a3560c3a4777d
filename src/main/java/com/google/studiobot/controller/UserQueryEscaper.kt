package com.google.studiobot.controller

/** Makes a user's query show as typed when it is rendered as markdown. */
object UserQueryEscaper {
  // Code spans and blocks stay as typed: their backticks are not escaped.
  private val SPECIAL = Regex("""([\\*_\[\]<>#|])""")

  /** [text] with the markdown characters outside backticks escaped. */
  fun escape(text: String): String = text.replace(SPECIAL, """\\$1""")
}
