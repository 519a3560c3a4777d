/*
 * Runs one read_file tool call through a temporary chat and checks that it emits telemetry. A
 * java.util.logging handler is attached to the logger named after MetricsReporter and collects
 * every message published there. After the chat closes, only the messages that start with
 * "Telemetry event" are kept. At least two RequestEvent lines and one successful read_file call
 * are expected among them.
 */
package com.android.studio.ml.bot.reporting

import com.android.studio.ml.MetricsReporter
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Path
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The registered reporter logs a conversation's model requests and tool calls as telemetry. */
class AgentTelemetryReporterTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `model requests and tool calls are reported`() {
    val events = mutableListOf<String>()
    val handler =
      object : Handler() {
        override fun publish(record: LogRecord) {
          // Records may be published from threads other than the test's, so the list is only
          // touched under its own lock, both here and when it is read back.
          synchronized(events) { events += record.message }
        }

        override fun flush() {}

        override fun close() {}
      }
    val logger = Logger.getLogger(MetricsReporter::class.java.name)
    logger.addHandler(handler)
    try {
      ChatTurns(dir).use { chat ->
        val path = chat.file("a.txt", "hello")
        chat.call(ToolSetId.READ_FILE, "read_file", """{"absolutePath": "$path"}""")
      }
    } finally {
      // Removed in finally, so a chat that throws still leaves the process-wide logger without
      // this handler.
      logger.removeHandler(handler)
    }

    val telemetry = synchronized(events) { events.filter { it.startsWith("Telemetry event") } }
    // At least two model requests are required, not an exact count. On failure, the message lists
    // every telemetry line that was collected.
    assertTrue(telemetry.count { "RequestEvent" in it } >= 2, telemetry.toString())
    assertTrue(telemetry.any { "toolName=read_file" in it && "SUCCESS" in it }, telemetry.toString())
  }
}
