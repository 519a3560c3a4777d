// Host stand-in: jediterm's TermSize, a terminal's size in characters.
package com.jediterm.core.util

/** A terminal of [columns] by [rows] characters. */
data class TermSize(val columns: Int, val rows: Int)
