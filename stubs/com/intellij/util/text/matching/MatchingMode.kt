// Host stand-in: the IDE's MatchingMode, how name matching treats letter case.
package com.intellij.util.text.matching

/** How a name matcher treats letter case. */
enum class MatchingMode {
  IGNORE_CASE,
  MATCH_CASE,
  FIRST_LETTER,
}
