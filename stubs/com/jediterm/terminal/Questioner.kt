// Host stand-in: jediterm's Questioner, which asks the user while a connection is set up.
package com.jediterm.terminal

/** Asks the user a question while a connection is set up. */
interface Questioner {
  /** Asks [question] and returns the answer, or null. */
  fun questionVisible(question: String, defValue: String?): String?
}
