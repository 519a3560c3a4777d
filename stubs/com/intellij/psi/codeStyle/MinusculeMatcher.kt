// Host stand-in: the IDE's MinusculeMatcher, which matches names against a pattern.
package com.intellij.psi.codeStyle

/** Matches names against a pattern. */
fun interface MinusculeMatcher {
  /** Whether [name] matches. */
  fun matches(name: String): Boolean
}
