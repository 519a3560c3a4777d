package com.google.aiplugin.agents.tools.execute

import com.intellij.openapi.util.SystemInfo
import com.jediterm.terminal.TtyConnector
import com.pty4j.PtyProcessBuilder
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Runs the interrupted command of this call again in a new terminal session, in its directory.
 * The card then follows the session as it does a running call; its output, exit code and status
 * are kept when it ends. A call that was not interrupted is left as it is.
 */
internal fun RunShellCommandPayload.resumeSession() {
  if (status.value != Status.Interrupted) return
  val shellArg = shell.ifBlank { if (SystemInfo.isWindows) "powershell" else "bash" }
  val workDir =
    directory.takeUnless { it == "" || it == "(root)" }
      ?: runCatching { project.basePath }.getOrNull()
  val process =
    PtyProcessBuilder(arrayOf(shellArg, "-c", command))
      .apply { if (workDir != null) setDirectory(workDir) }
      .setEnvironment(System.getenv())
      .start()
  currentProcess = process
  stopped = false
  startTime = Instant.now()
  val text = StringBuffer()
  val drained = AtomicBoolean()
  setTtyConnector(
    object : TtyConnector {
      private var position = 0

      override fun read(buf: CharArray, offset: Int, length: Int): Int {
        while (position >= text.length) {
          if (drained.get()) return -1
          Thread.sleep(20)
        }
        val count = minOf(length, text.length - position)
        text.getChars(position, position + count, buf, offset)
        position += count
        return count
      }

      override fun write(bytes: ByteArray) {
        process.outputStream.write(bytes)
        process.outputStream.flush()
      }

      override fun write(string: String) = write(string.toByteArray())

      override fun isConnected() = process.isAlive

      override fun waitFor() = process.waitFor()

      override fun ready() = position < text.length

      override fun getName() = command

      override fun close() = cancel()
    }
  )
  setStatus(Status.Waiting)
  thread(isDaemon = true, name = "Resumed terminal session") {
    process.inputStream.reader().use { reader ->
      val buffer = CharArray(4096)
      while (true) {
        val count = reader.read(buffer).takeIf { it >= 0 } ?: break
        text.append(buffer, 0, count)
      }
    }
    val exitCode = process.waitFor()
    drained.set(true)
    output = text.toString()
    setExitCode(exitCode.toString())
    setStatus(if (exitCode == 0 && !stopped) Status.Finished else Status.Failed)
  }
}
