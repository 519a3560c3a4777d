// Host stand-in: jediterm's TtyConnector, the link between a terminal view and a process.
package com.jediterm.terminal

import com.jediterm.core.util.TermSize
import java.awt.Dimension

/** The link between a terminal view and the process it shows. */
interface TtyConnector {
  /** Reads output into [buf] from [offset], at most [length] chars; -1 at the end. */
  fun read(buf: CharArray, offset: Int, length: Int): Int

  /** Sends [bytes] to the process. */
  fun write(bytes: ByteArray)

  /** Sends [string] to the process. */
  fun write(string: String)

  /** Whether the process is still running. */
  fun isConnected(): Boolean

  /** Waits for the process to end and returns its exit code. */
  fun waitFor(): Int

  /** Whether output can be read without blocking. */
  fun ready(): Boolean

  /** The name of the connection. */
  fun getName(): String

  /** Ends the process. */
  fun close()

  /** Tells the process the terminal is now [termSize]. */
  fun resize(termSize: TermSize) {}

  /** Sets the connection up, asking through [q] when needed. */
  @Deprecated("Connections are set up before they are shown.")
  fun init(q: Questioner?): Boolean = true

  /** Tells the process the terminal is now [termWinSize] characters. */
  @Deprecated("Use resize(TermSize).")
  fun resize(termWinSize: Dimension) = resize(TermSize(termWinSize.width, termWinSize.height))

  /** Tells the process the terminal is now [termWinSize] characters. */
  @Deprecated("Use resize(TermSize).")
  fun resize(termWinSize: Dimension?, pixelSize: Dimension?) {
    termWinSize?.let { resize(TermSize(it.width, it.height)) }
  }
}
