// Host stand-in: the IDE's StringUtil, the string helpers the plug-in calls.
package com.intellij.openapi.util.text

/** String helpers. */
object StringUtil {
  /** [word] in the plural when [count] is not 1, e.g. "step" and 3 give "steps". */
  @JvmStatic
  fun pluralize(word: String, count: Int): String =
    when {
      count == 1 -> word
      word.endsWith("s") || word.endsWith("x") || word.endsWith("ch") -> word + "es"
      word.endsWith("y") && word.length > 1 && word[word.length - 2] !in "aeiou" ->
        word.dropLast(1) + "ies"
      else -> word + "s"
    }
}
