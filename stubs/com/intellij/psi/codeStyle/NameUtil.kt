// Host stand-in: the IDE's NameUtil, which builds name matchers.
package com.intellij.psi.codeStyle

import com.intellij.util.text.matching.MatchingMode

/** Builds name matchers. */
object NameUtil {
  /** A matcher of names that contain [pattern], where "*" stands for any text. */
  @JvmStatic
  fun buildMatcher(pattern: String, mode: MatchingMode): MinusculeMatcher {
    val regex = pattern.split('*').joinToString(".*") { Regex.escape(it) }
    val options = if (mode == MatchingMode.MATCH_CASE) emptySet() else setOf(RegexOption.IGNORE_CASE)
    val compiled = Regex(regex, options + RegexOption.DOT_MATCHES_ALL)
    return MinusculeMatcher { compiled.containsMatchIn(it) }
  }
}
