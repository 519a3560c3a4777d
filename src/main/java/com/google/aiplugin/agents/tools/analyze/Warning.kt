package com.google.aiplugin.agents.tools.analyze

/** A problem the code analysis found in a file, at the 1-based [line]. */
data class Warning(val severity: Severity, val message: String, val line: Int) {
  /** How serious a problem is, the most serious first. */
  enum class Severity {
    ERROR,
    WARNING,
    WEAK_WARNING,
  }
}
