package com.google.aiplugin.backends.runtime.llamacpp

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import kotlinx.coroutines.delay

/**
 * Runs a short-lived llama-server beside the main one, on a free port and with no model, to ask
 * it about the machine (its devices).
 */
class LlamaController : Disposable {
  private val logger = Logger.getInstance(LlamaController::class.java)
  private var process: Process? = null
  private val port: Int by lazy { ServerSocket(0).use { it.localPort } }
  private val endpoint: String
    get() = "http://${LlamaServerConfig.HOST}:$port"

  /** Starts the server; 0 on success, 1 when no binary is configured or it fails to start. */
  fun startServer(): Int {
    val serverPath = LlamaServerConfig.getEffectiveServerPath() ?: return 1
    return try {
      val command = listOf("$serverPath", "--host", LlamaServerConfig.HOST, "--port", "$port")
      process = ProcessBuilder(command)
        .redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .start()
      0
    } catch (e: Exception) {
      logger.warn("Failed to start temporary llama-server", e)
      1
    }
  }

  /** Polls /health until it answers 200; false after [maxRetries] tries or if the process ends. */
  suspend fun waitUntilReady(maxRetries: Int, delayMillis: Long): Boolean {
    repeat(maxRetries) {
      if (process?.isAlive != true) return false
      if (runCatching { request("/health").first == 200 }.getOrDefault(false)) return true
      delay(delayMillis)
    }
    return false
  }

  /** The server's device listing, one "Name (total MiB, free MiB free)" line per device. */
  fun getDevices(): String = request("/devices").second

  private fun request(path: String): Pair<Int, String> {
    val connection = URI("$endpoint$path").toURL().openConnection() as HttpURLConnection
    connection.connectTimeout = 2000
    connection.readTimeout = 2000
    try {
      return connection.responseCode to connection.inputStream.bufferedReader().readText()
    } finally {
      connection.disconnect()
    }
  }

  /** Ends the server and waits for it to exit. */
  fun stopServer() {
    process?.destroy()
    process?.waitFor()
    process = null
  }

  override fun dispose() {
    process?.destroyForcibly()
    process = null
  }
}
