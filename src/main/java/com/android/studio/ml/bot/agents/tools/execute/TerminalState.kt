package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.intellij.openapi.Disposable
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import kotlin.concurrent.thread

/**
 * A terminal of [initialWidth] x [initialHeight] characters showing what the process behind its
 * [TtyConnector] prints. The text is kept as plain lines: control sequences are dropped and a
 * carriage return starts its line again.
 */
class TerminalState(initialWidth: Int, initialHeight: Int) : Disposable {
  private val lines = mutableListOf(StringBuilder())
  private var connector: TtyConnector? = null
  private var reader: Thread? = null
  private var pendingCr = false

  /** The size in characters, as last told to the process. */
  var size by mutableStateOf(TermSize(initialWidth, initialHeight))
    private set

  /** The text shown, updated as output arrives. */
  var text by mutableStateOf("")
    private set

  /** Whether the terminal was closed and not started again; such a terminal is not reused. */
  var isClosed = false
    private set

  /** Whether a connector feeds this terminal. */
  val isConnected: Boolean
    get() = connector != null

  /** All text the terminal holds. */
  val allText: String
    get() = synchronized(lines) { lines.joinToString("\n") }

  /** The window the terminal is drawn in. */
  val display = Display()

  /** The command line the user types below the output. */
  val commandLineParser = CommandLineParser()

  /** Sets the connector whose output [start] reads. */
  fun setTtyConnector(ttyConnector: TtyConnector) {
    connector = ttyConnector
  }

  /** Starts reading the connector's output into the terminal, also after [close]. */
  fun start() {
    val source = connector ?: return
    isClosed = false
    reader?.interrupt()
    reader =
      thread(isDaemon = true, name = "Terminal output reader") {
        val buffer = CharArray(4096)
        while (!Thread.currentThread().isInterrupted && !isClosed) {
          val count = try { source.read(buffer, 0, buffer.size) } catch (_: Exception) { -1 }
          if (count < 0) break
          append(String(buffer, 0, count))
        }
      }
  }

  /** Shows the output of [ttyConnector] from now on. */
  fun connect(ttyConnector: TtyConnector) {
    setTtyConnector(ttyConnector)
    start()
  }

  /** Stops showing the output of [ttyConnector] if it is the one connected. */
  fun disconnect(ttyConnector: TtyConnector) {
    if (connector !== ttyConnector) return
    connector = null
    reader?.interrupt()
  }

  /** Sends [text] to the process, as typed. */
  fun send(text: String) {
    connector?.write(text)
  }

  /** Tells the process, while it runs, the terminal now shows [width] x [height] of [unit]. */
  fun onResized(width: Int, height: Int, unit: TerminalSize) {
    val cellWidth = if (unit == TerminalSize.DP) 7 else 14
    val cellHeight = if (unit == TerminalSize.DP) 16 else 32
    size = TermSize((width / cellWidth).coerceAtLeast(1), (height / cellHeight).coerceAtLeast(1))
    // The process can end between the check and the resize, and its pty with it.
    connector?.takeIf { it.isConnected() }?.let { runCatching { it.resize(size) } }
  }

  /** Stops reading output; the process itself goes on. */
  fun close() {
    isClosed = true
    reader?.interrupt()
    connector = null
  }

  override fun dispose() = close()

  private fun append(output: String) {
    synchronized(lines) {
      if (pendingCr && output.isNotEmpty() && output[0] != '\n') lines.last().setLength(0)
      if (output.isNotEmpty()) pendingCr = false
      var i = 0
      while (i < output.length) {
        when (val c = output[i]) {
          '\n' -> lines.add(StringBuilder())
          '\r' ->
            if (i + 1 == output.length) pendingCr = true
            else if (output[i + 1] != '\n') lines.last().setLength(0)
          '\u001b' -> i = skipEscape(output, i)
          '\b' -> lines.last().let { if (it.isNotEmpty()) it.setLength(it.length - 1) }
          else -> if (c >= ' ' || c == '\t') lines.last().append(c)
        }
        i++
      }
      text = lines.joinToString("\n")
    }
  }

  /** The index of the last char of the control sequence starting at [start]. */
  private fun skipEscape(output: String, start: Int): Int {
    if (output.getOrNull(start + 1) != '[') return start + 1
    var i = start + 2
    while (i < output.length && output[i] !in '@'..'~') i++
    return i
  }

  /** The window a terminal is drawn in. */
  class Display {
    internal var windowFocused by mutableStateOf(false)

    /** Whether the terminal has the keyboard focus. */
    fun isWindowFocused(): Boolean = windowFocused
  }

  /** The line the user types below the output, sent as a command on Enter. */
  class CommandLineParser {
    /** The typed line. */
    var commandLine by mutableStateOf("")
  }
}

/** The unit of a terminal's size in [TerminalState.onResized]. */
enum class TerminalSize {
  DP,
  PX,
}
