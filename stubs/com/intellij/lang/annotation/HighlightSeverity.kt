// Host stand-in: the IDE's HighlightSeverity, how serious a problem in code is.
package com.intellij.lang.annotation

/** How serious a problem is; a higher [myVal] is more serious. */
class HighlightSeverity(val myName: String, val myVal: Int) : Comparable<HighlightSeverity> {
  override fun compareTo(other: HighlightSeverity): Int = myVal.compareTo(other.myVal)

  override fun toString(): String = myName

  companion object {
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK WARNING", 200)
    @JvmField val WARNING = HighlightSeverity("WARNING", 300)
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}
