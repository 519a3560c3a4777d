// Host stand-in: the IDE's StringUtilRt, the string helpers the plug-in calls.
package com.intellij.openapi.util.text

/** String helpers. */
object StringUtilRt {
  /** [text] with every CRLF or CR line separator turned into LF. */
  @JvmStatic
  fun convertLineSeparators(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')
}
