package com.google.aiplugin.agents.tools.search

/** How a symbol was matched to its declarations, which decides how their usages are searched. */
object QualifiedNameSearchStrategy {
  /** How a symbol was matched. */
  enum class SearchStrategy {
    /** By its fully qualified name: the usages of exactly that declaration are searched. */
    QUALIFIED_NAME,
  }
}
