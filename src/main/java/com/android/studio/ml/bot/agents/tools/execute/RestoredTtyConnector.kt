/*
 * Replays a fixed string to a terminal reader in chunks, keeping a read position. It reports
 * connected until the text is used up or close moves the position to the end, and it drops all
 * writes.
 */
package com.android.studio.ml.bot.agents.tools.execute

import com.jediterm.terminal.TtyConnector

/** A connector that replays the [output] of a command that ran before, then ends. */
class RestoredTtyConnector(private val output: String) : TtyConnector {
  private var position = 0

  override fun read(buf: CharArray, offset: Int, length: Int): Int {
    if (position >= output.length) return -1
    // With 10 chars left and a 4096-char buffer, count is 10, and the next read returns -1.
    val count = minOf(length, output.length - position)
    output.toCharArray(buf, offset, position, position + count)
    position += count
    return count
  }

  override fun write(bytes: ByteArray) {}

  override fun write(string: String) {}

  override fun isConnected(): Boolean = position < output.length

  override fun waitFor(): Int = 0

  override fun ready(): Boolean = isConnected()

  override fun getName(): String = "Restored output"

  override fun close() {
    position = output.length
  }
}
