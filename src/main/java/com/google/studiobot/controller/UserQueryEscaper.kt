package com.google.studiobot.controller

/** Makes a user's query show as typed when it is rendered as markdown. */
object UserQueryEscaper {
  private val SPECIAL = Regex("""([\\*_\[\]<>#|])""")

  // Code spans and fenced blocks, which show as typed anyway.
  private val CODE = Regex("""(`+)[\s\S]*?\1""")

  /** [text] with its markdown characters escaped outside code. */
  fun escape(text: String): String {
    val escaped = StringBuilder()
    var last = 0
    for (code in CODE.findAll(text)) {
      escaped.append(escapePlain(text.substring(last, code.range.first))).append(code.value)
      last = code.range.last + 1
    }
    return escaped.append(escapePlain(text.substring(last))).toString()
  }

  private fun escapePlain(text: String): String = text.replace(SPECIAL, """\\$1""")
}
