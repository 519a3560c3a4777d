/*
 * Tests LlamaServerManager against the stubs/llama-server executable. setUp sets its path and a
 * free port through system properties before building the manager. The tests cover a start with
 * health and model listing, a start that fails on a missing model file, device listing through a
 * temporary server, and parsing of device lines. tearDown disposes the manager and clears both
 * properties, so tests share neither a server nor a port.
 */
package com.google.aiplugin.backends.runtime.llamacpp

import com.android.studio.ml.backends.local.gemma.InferenceDevice
import com.android.studio.ml.backends.local.gemma.InferenceEngineHealthStatus
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LlamaServerManagerTest {
  @TempDir lateinit var dir: Path
  private lateinit var manager: LlamaServerManager

  @BeforeEach
  fun setUp() {
    System.setProperty("llama.server.path", Path.of("stubs/llama-server").toAbsolutePath().toString())
    // Binding port 0 lets the OS pick a free port; the socket is closed at once and only the
    // number is kept.
    System.setProperty("llama.server.port", ServerSocket(0).use { it.localPort }.toString())
    manager = LlamaServerManager(CoroutineScope(Dispatchers.IO))
  }

  @AfterEach
  fun tearDown() {
    manager.dispose()
    System.clearProperty("llama.server.path")
    System.clearProperty("llama.server.port")
  }

  @Test
  fun `starts the server on a reply script, reports it healthy with its model, and stops it`() = runBlocking {
    // The reply script is given where a model path is expected; Files.writeString returns its
    // path.
    val script = Files.writeString(dir.resolve("replies.txt"), "Hello\n")

    assertTrue(manager.ensureRunning(listOf(script), Duration.ZERO))

    assertTrue(manager.status is LlamaServerManager.ServerStatus.Running)
    assertEquals(InferenceEngineHealthStatus.Healthy, manager.checkHealth())
    // The loaded model is listed by the file name of the script alone, without its folder.
    assertEquals(listOf("replies.txt"), manager.listLoadedModels())
    manager.stopServer()
    assertEquals(LlamaServerManager.ServerStatus.Stopped, manager.status)
    // After the stop, no models are listed.
    assertEquals(emptyList<String>(), manager.listLoadedModels())
  }

  @Test
  fun `a missing model file fails the start without launching`() = runBlocking {
    // The file does not exist, so ensureRunning returns false and the test expects no server to
    // start.
    assertFalse(manager.ensureRunning(listOf(dir.resolve("absent.gguf")), Duration.ZERO))

    val status = manager.status as LlamaServerManager.ServerStatus.Failed
    assertTrue(status.error.startsWith("Model file not found"))
    // The failed start shows in checkHealth as Unhealthy.
    assertEquals(InferenceEngineHealthStatus.Unhealthy(true), manager.checkHealth())
  }

  @Test
  fun `lists the devices a temporary server reports`() = runBlocking {
    // No server was started before this call; listDevices runs a temporary one itself.
    val devices = manager.listDevices().devices

    assertTrue(devices.isNotEmpty())
    // For every device, free RAM must not exceed total RAM.
    assertTrue(devices.all { it.totalRam >= it.freeRam })
  }

  @Test
  fun `parses device lines and skips lines without numbers`() {
    // "Device0: Example GPU (8192 MiB, 7000 MiB free)" gives the name before the parenthesis, 8192
    // total and 7000 free. "Device1: Odd (lots, none)" has no numbers and the header has no
    // parenthesis, so only one device is left.
    val devices =
      manager.parseDevices(
        """
        Available devices:
          Device0: Example GPU (8192 MiB, 7000 MiB free)
          Device1: Odd (lots, none)
        """.trimIndent()
      )

    assertEquals(listOf(InferenceDevice("Device0: Example GPU", 8192, 7000)), devices)
  }
}
