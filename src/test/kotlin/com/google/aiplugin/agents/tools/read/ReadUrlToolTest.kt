/*
 * Serves pages from a local HttpServer and has read_url fetch two of them in one reply, with its
 * permission requests approved. The server records each requested path, and only /page answers
 * 200; anything else gets 404. The page's result is the reply to a separate extraction query
 * answered in the chat, not the raw HTML.
 */
package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReadUrlToolTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }
  /**
   * Port 0 lets the system pick a free port on loopback; the real port is read after start.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  @AfterEach
  fun tearDown() {
    // Stops at once with no grace period, before the chat is closed.
    server.stop(0)
    chat.close()
  }

  @Test
  fun `read_url fetches the page for the model and reports a failed request`() {
    // A thread-safe list, since the handler runs on the server's threads rather than the test's.
    val requested = CopyOnWriteArrayList<String>()
    server.createContext("/") { exchange ->
      requested += exchange.requestURI.path
      val body = "<html><body><p>The answer is 42.</p></body></html>".toByteArray()
      // Both paths get the same body; only the status code differs.
      exchange.sendResponseHeaders(if (exchange.requestURI.path == "/page") 200 else 404, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    val base = "http://127.0.0.1:${server.address.port}"

    // The page's extraction query offers no tools, nor does the conversation's title: each takes a
    // PLAIN reply.
    val end = chat.turn(
      setOf(ToolSetId.READ_URL),
      "Hello.",
      *Array(3) { "PLAIN Hello." },
      """TOOL read_url {"url": "$base/page", "instructions": "Find the answer"} ;; """ +
        """TOOL read_url {"url": "$base/missing", "instructions": "Find it"}""",
      "Done",
      queries = listOf("Hi", "Read the page"),
    ) { (it as PermissionRequestPayload).sendUserRequestResult(PermissionDecision.APPROVED) }

    val (page, missing) = end.trajectory.steps.filterIsInstance<ToolCallStep>().map { it.response }
    // Compared as sets, so the order of the two fetches does not matter.
    assertEquals(setOf("/page", "/missing"), requested.toSet())
    // The page result is the Hello. reply to the extraction query, not text taken from the HTML.
    assertEquals("Hello.", page.message)
    assertEquals(ToolExecutionStatus.ERROR_OCCURRED, missing.executionStatus)
    // The 404 from /missing becomes an error status, with the status code in the message.
    assertEquals("The URL request resulted in an error with status code 404", missing.message)
  }
}
