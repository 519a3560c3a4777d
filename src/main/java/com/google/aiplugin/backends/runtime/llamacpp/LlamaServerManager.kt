/*
 * Runs and supervises a single llama-server child process for the whole application. ensureRunning
 * holds a mutex, restarts the process when the requested model list differs from loadedModelPaths,
 * and hands off to startServer. startServer checks the model and binary paths, launches the
 * process, copies its output into a log file, and polls the HTTP /health endpoint until it
 * answers, publishing each step through a StateFlow. stopServer and the process listener's
 * termination callback both clear the handler and the model list. Because stopServer sets Stopped
 * first, a deliberate kill is not reported as a crash. Device discovery runs once, lazily, through
 * a separate temporary server.
 */
package com.google.aiplugin.backends.runtime.llamacpp

import com.android.studio.ml.backends.local.gemma.InferenceDevice
import com.android.studio.ml.backends.local.gemma.InferenceDevices
import com.android.studio.ml.backends.local.gemma.InferenceEngineHealthStatus
import com.google.gson.JsonParser
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.util.io.BaseOutputReader
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.Writer
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Manages the lifecycle of a llama-server process. */
@Service(Service.Level.APP)
class LlamaServerManager(
  // Scope for background operations (device discovery, process shutdown)
  private val cs: CoroutineScope
) : Disposable {

  /**
   * Stopped is the initial state and the state after stopServer. Starting is set only once every
   * path check has passed. Running carries the configured port and a pid that can be null. Failed
   * carries a readable reason.
   */
  sealed class ServerStatus {
    data object Stopped : ServerStatus()
    data object Starting : ServerStatus()
    data class Running(val port: Int, val pid: Long?) : ServerStatus()
    data class Failed(val error: String) : ServerStatus()
  }

  /**
   * Every field defaults to null, so a body that lacks either key still decodes.
   */
  @Serializable
  data class HealthResponse(val status: String? = null, val error: HealthError? = null)

  @Serializable
  data class HealthError(
    val code: Int? = null,
    val message: String? = null,
    val type: String? = null,
  )

  private val logger = Logger.getInstance(LlamaServerManager::class.java)
  /**
   * Handle of the current server process, or null when none was started, it was stopped, or it
   * died. The termination listener compares against it to ignore events from a replaced handle.
   */
  private var processHandler: KillableProcessHandler? = null
  /**
   * Opened on first use, which truncates the log file; later starts keep appending to the same
   * writer.
   */
  private val logWriter: PrintWriter by lazy { openServerLog() }
  /**
   * Model list the running server was started with. ensureRunning compares against it to decide on
   * a restart, and it is reset to null whenever the process stops or dies.
   */
  private var loadedModelPaths: List<Path>? = null
  /**
   * In this class only listLoadedModels uses this client; the health probes use HttpURLConnection.
   */
  private val httpClient = HttpClient(CIO) {
    expectSuccess = true // Throw exceptions on non-2xx
    install(HttpTimeout) { requestTimeoutMillis = 1000 }
  }

  private val _status = MutableStateFlow<ServerStatus>(ServerStatus.Stopped)

  val status: ServerStatus
    get() = _status.value

  /** The server's status as it changes. */
  val statusFlow: StateFlow<ServerStatus>
    get() = _status

  private fun updateStatus(newStatus: ServerStatus) {
    _status.value = newStatus
  }

  /**
   * Returns the ids from a /v1/models body; for example {"data":[{"id":"a"}]} yields ["a"]. A
   * non-Running status, a non-2xx reply (expectSuccess), a timeout or a parse error all yield an
   * empty list.
   */
  suspend fun listLoadedModels(): List<String> = withContext(Dispatchers.IO) {
    // Only query if server is running
    if (_status.value !is ServerStatus.Running) return@withContext emptyList()

    val endpoint = LlamaServerConfig.getEffectiveEndpoint()

    try {
      val response = httpClient.get("$endpoint/v1/models")
      val json = response.body<String>()
      val root = JsonParser.parseString(json).asJsonObject
      val data = root.getAsJsonArray("data")
      data.map { it.asJsonObject.get("id").asString }
    } catch (e: Exception) {
      logger.error("Failed to list loaded models", e)
      emptyList()
    }
  }

  /**
   * Stopping the process drops every loaded model and resets loadedModelPaths, so the next
   * ensureRunning call launches a fresh server.
   */
  suspend fun ejectModel(modelId: String) {
    // For llama.cpp, we just stop the server.
    stopServer()
  }

  /**
   * Healthy when /health answers 200. Otherwise the result is Unhealthy(true) if a server binary
   * is configured and NoInferenceEngine if not. An exception thrown by the config lookups maps to
   * Unhealthy(false).
   */
  suspend fun checkHealth(): InferenceEngineHealthStatus = withContext(Dispatchers.IO) {
    try {
      return@withContext if (checkHealth(LlamaServerConfig.getEffectiveEndpoint())) {
        InferenceEngineHealthStatus.Healthy
      } else if (LlamaServerConfig.getEffectiveServerPath() != null) {
        InferenceEngineHealthStatus.Unhealthy(true)
      } else {
        InferenceEngineHealthStatus.NoInferenceEngine
      }
    } catch (e: Exception) {
      logger.error("Unhandled exception during engine health check", e)
      return@withContext InferenceEngineHealthStatus.Unhealthy(false)
    }
  }

  /**
   * Lazy start: the first listDevices call launches discovery in cs, and every later call awaits
   * that same result, rethrowing the stored exception if discovery failed.
   */
  private val devices: Deferred<InferenceDevices> = cs.async(start = CoroutineStart.LAZY) { fetchDevices() }

  private val jsonSerializer = Json { ignoreUnknownKeys = true }

  suspend fun listDevices(): InferenceDevices = devices.await()

  /**
   * Uses its own LlamaController rather than the managed process, so _status and processHandler
   * are untouched. The finally block stops that server only if startServer returned 0, and it
   * disposes the controller in every case. A failed start or health wait surfaces as
   * IllegalStateException from error().
   */
  suspend fun fetchDevices(): InferenceDevices = withContext(Dispatchers.IO) {
    val controller = LlamaController()
    var temporaryServerStarted = false
    try {
      logger.info("Starting temporary llama-server to list devices.")
      if (controller.startServer() != 0) error("Failed to start llama.cpp server.")
      temporaryServerStarted = true
      if (
        controller.waitUntilReady(
          maxRetries = LlamaServerConfig.CHECK_HEALTH_MAX_RETRIES,
          delayMillis = LlamaServerConfig.CHECK_HEALTH_DELAY_MS,
        )
      ) {
        logger.info("Temporary llama-server started successfully.")
        val devicesOut = controller.getDevices()
        logger.info("Devices response: $devicesOut")
        return@withContext InferenceDevices(parseDevices(devicesOut))
      } else {
        error("Health check failed.")
      }
    } finally {
      if (temporaryServerStarted) {
        logger.info("Stopping temporary llama-server.")
        controller.stopServer()
      }
      controller.dispose()
    }
  }

  /**
   * Matches "name (total, free)". For example "Device A (8192 MiB, 7000 MiB free)" gives the name
   * "Device A " (trimmed later), the total "8192 MiB" and the free "7000 MiB free".
   */
  private val deviceRegex = Regex("^(.+)\\(([^,]+),\\s*([^)]+)\\)$")

  /**
   * Lines that don't match, or that lack digits in either figure, are skipped, so empty output
   * yields an empty list. The figures are kept in whatever unit the output prints.
   */
  fun parseDevices(output: String): List<InferenceDevice> {
    val devices = mutableListOf<InferenceDevice>()
    val lines = output.lines()

    for (line in lines) {
      val cleanLine = line.trim()
      val match = deviceRegex.matchEntire(cleanLine) ?: continue

      val name = match.groupValues[1].trim()
      val totalRamRaw = match.groupValues[2]
      val freeRamRaw = match.groupValues[3]

      val totalRam = extractFirstNumber(totalRamRaw) ?: continue
      val freeRam = extractFirstNumber(freeRamRaw) ?: continue

      devices.add(InferenceDevice(name, totalRam, freeRam))
    }

    return devices
  }

  /**
   * Takes only the first run of digits, so "7.5 GiB" yields 7. A run too large for Int makes toInt
   * throw NumberFormatException.
   */
  private fun extractFirstNumber(input: String?): Int? {
    if (input == null) return null
    val numberStr = Regex("\\d+").find(input)?.value
    return numberStr?.toInt()
  }

  // Serializes start/stop so concurrent ensureRunning can't race.
  private val startMutex = Mutex()

  /**
   * Returns true at once when the server is running with an equal list; List equality depends on
   * order. Otherwise it (re)starts the server. If startWrapper is given, it receives the start
   * action and its Boolean becomes the result. The mutex stays held through the whole health wait,
   * which can last up to 60 seconds.
   */
  suspend fun ensureRunning(
    modelPaths: List<Path>,
    inactivityTimeout: Duration,
    startWrapper: (suspend (suspend () -> Boolean) -> Boolean)? = null,
  ): Boolean {
    return startMutex.withLock {
      if (_status.value is ServerStatus.Running) {
        // Restart the server if a different set of models is requested
        if (modelPaths != loadedModelPaths) {
          val oldHandler = processHandler
          stopServer()
          // stopServer only requests termination and waits in the background, so the wait happens
          // here. This way the old process has exited before a replacement binds the same
          // configured port.
          oldHandler?.let { withContext(Dispatchers.IO) { it.waitFor() } }
        } else {
          return@withLock true
        }
      }

      if (startWrapper != null) {
        startWrapper { startServer(modelPaths, inactivityTimeout) }
      } else {
        startServer(modelPaths, inactivityTimeout)
      }
    }
  }

  /**
   * A configured model path wins. Otherwise, for [mmproj-a.gguf, base.gguf] the first file without
   * the "mmproj" prefix is chosen, which is base.gguf.
   */
  private suspend fun startServer(modelPaths: List<Path>, inactivityTimeout: Duration): Boolean {
    // Prefer an explicitly configured model path; otherwise pick the first "base" model.
    val modelPath = LlamaServerConfig.getEffectiveModelPath()
      ?: modelPaths.firstOrNull { !it.fileName.toString().startsWith("mmproj") }
      ?: modelPaths.firstOrNull()
      ?: run {
        updateStatus(ServerStatus.Failed("Model path not configured"))
        return false
      }

    val modelFile = modelPath.toFile()
    if (!modelFile.exists()) {
      updateStatus(ServerStatus.Failed("Model file not found: ${modelFile.absolutePath}"))
      return false
    }

    // The projection file is found by its filename prefix even when the main model comes from
    // config.
    val mmprojModelPath = modelPaths.find {
      it.fileName.toString().startsWith("mmproj")
    }
    if (mmprojModelPath != null) {
      val mmprojFile = mmprojModelPath.toFile()
      if (!mmprojFile.exists()) {
        updateStatus(
          ServerStatus.Failed("Multimodal projection model file not found: ${mmprojFile.absolutePath}")
        )
        return false
      }
    }

    val serverPath = LlamaServerConfig.getEffectiveServerPath() ?: run {
      updateStatus(ServerStatus.Failed("llama-server binary not found"))
      return false
    }

    val serverBinary = serverPath.toFile()

    if (!serverBinary.exists()) {
      updateStatus(ServerStatus.Failed("llama-server binary file not found: ${serverBinary.absolutePath}"))
      return false
    }
    // Tries once to set the executable bit before giving up.
    if (!serverBinary.canExecute()) {
      serverBinary.setExecutable(true)
      if (!serverBinary.canExecute()) {
        updateStatus(ServerStatus.Failed("llama-server found but is not executable: ${serverBinary.absolutePath}"))
        return false
      }
    }

    // Set only after validation, so a validation failure moves straight to Failed without passing
    // through Starting.
    updateStatus(ServerStatus.Starting)

    try {
      val commandLine = GeneralCommandLine()
        .withExePath(serverBinary.absolutePath)
        .withParameters(
          buildServerCommand(
            modelPath = modelPath,
            multimodalPath = mmprojModelPath,
            inactivityTimeout = inactivityTimeout,
          )
        )
        .withRedirectErrorStream(true)

      // Points the loader and GGML at the binary's own directory so libraries placed beside it
      // resolve; these keys override any inherited values.
      serverBinary.parentFile?.absolutePath?.let { serverDir ->
        commandLine.environment.apply {
          // Linux
          put("LD_LIBRARY_PATH", serverDir)
          // macOS
          put("DYLD_LIBRARY_PATH", serverDir)
          // GGML backend
          put("GGML_BACKEND_PATH", serverDir)
        }
      }

      logger.info("Starting llama-server: ${commandLine.commandLineString}")

      // Reader options for a process that prints little output, as a long-running server mostly
      // does.
      processHandler = object : KillableProcessHandler(commandLine) {
        override fun readerOptions(): BaseOutputReader.Options =
          BaseOutputReader.Options.forMostlySilentProcess()
      }

      val timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
      logWriter.println("=== llama-server started at $timestamp ===")

      // Output is copied verbatim; stderr is merged into stdout by withRedirectErrorStream. The
      // identity check stops a late termination of a replaced handle from marking the new server
      // Failed.
      processHandler?.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          logWriter.print(event.text)
          logWriter.flush()
        }

        override fun processTerminated(event: ProcessEvent) {
          logWriter.println("=== llama-server terminated with exit code ${event.exitCode} ===")
          logWriter.flush()
          if (event.processHandler === processHandler) {
            handleServerDeath(event.exitCode)
          }
        }
      })

      // Reading begins only here, after the listener is attached, so no early output is missed.
      processHandler?.startNotify()

      val startupTimeoutMs = 60_000L
      // On a timeout or an early exit, stopServer first resets the status to Stopped, then Failed
      // records the reason.
      if (waitForHealth(startupTimeoutMs)) {
        val pid = processHandler?.process?.pid()
        updateStatus(ServerStatus.Running(LlamaServerConfig.getEffectivePort(), pid))
        loadedModelPaths = modelPaths
        return true
      } else {
        stopServer()
        updateStatus(ServerStatus.Failed("Server failed to become healthy"))
        return false
      }

    } catch (e: CancellationException) {
      stopServer()
      throw e
    } catch (e: Exception) {
      logger.error("Failed to start llama-server", e)
      updateStatus(ServerStatus.Failed("Failed to start: ${e.message}"))
      return false
    }
  }

  /**
   * Falls back to a writer that discards everything, so later logging calls keep working without a
   * file. FileWriter(logFile, false) truncates the existing log.
   */
  private fun openServerLog(): PrintWriter {
    return try {
      val logDir = PathManager.getLogDir().toFile()
      logDir.mkdirs()
      val logFile = File(logDir, LLAMA_CPP_LOG_FILE_NAME)
      val writer = PrintWriter(FileWriter(logFile, false), true)
      val timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
      writer.println("=== llama-server started at $timestamp ===")
      writer.flush()
      logger.info("llama-server output logging to: ${logFile.absolutePath}")
      writer
    } catch (e: Exception) {
      logger.error("Failed to open server log file", e)
      PrintWriter(Writer.nullWriter())
    }
  }

  /**
   * For example, model /m/base.gguf, port 8080, context 4096, GPU layers 0 and a five-minute
   * timeout give -m /m/base.gguf --port 8080 -c 4096 -ngl 0 --device none --sleep-idle-seconds
   * 300. inWholeSeconds truncates, so 90.9 s becomes 90.
   */
  private fun buildServerCommand(
    modelPath: Path,
    multimodalPath: Path? = null,
    inactivityTimeout: Duration,
  ): List<String> = buildList {
    add("-m")
    add(modelPath.toString())
    if (multimodalPath != null) {
      add("--mmproj")
      add(multimodalPath.toString())
    }
    add("--port")
    add(LlamaServerConfig.getEffectivePort().toString())
    add("-c")
    add(LlamaServerConfig.getEffectiveContextSize().toString())
    add("-ngl")
    val gpuLayers = LlamaServerConfig.getEffectiveGpuLayers()
    add(gpuLayers.toString())
    if (gpuLayers == 0) {
      // A value of 0 means CPU only
      add("--device")
      add("none")
    }
    if (inactivityTimeout.isPositive()) {
      add("--sleep-idle-seconds")
      add(inactivityTimeout.inWholeSeconds.toString())
    }
    if (LlamaServerConfig.getEffectiveVerbose() || ApplicationManager.getApplication().isInternal) {
      add("--verbose")
    }
  }

  /**
   * Returns false when the timeout expires (withTimeoutOrNull yields null) or when the process has
   * ended, and true on the first 200 reply.
   */
  private suspend fun waitForHealth(timeoutMs: Long): Boolean {
    val endpoint = LlamaServerConfig.getEffectiveEndpoint()
    return withTimeoutOrNull(timeoutMs.toDuration(DurationUnit.MILLISECONDS)) {
      // Poll until the server answers, or give up if the process has exited
      while (true) {
        // handleServerDeath clears the handler, so a missing handler also means the process ended.
        if (processHandler?.isProcessTerminated != false) {
          return@withTimeoutOrNull false
        }
        if (checkHealth(endpoint)) {
          return@withTimeoutOrNull true
        }
        // Waits between probes so a server that is still loading is not flooded with requests.
        delay(LlamaServerConfig.CHECK_HEALTH_DELAY_MS.milliseconds)
      }
      @Suppress("UNREACHABLE_CODE")
      false
    } ?: false
  }

  /**
   * Any connection or IO error counts as unhealthy. Connect and read are each capped at 2000 ms,
   * so one probe lasts about four seconds at most.
   */
  private fun checkHealth(endpoint: String): Boolean {
    return try {
      val url = URI("$endpoint/health").toURL()
      val connection = url.openConnection() as HttpURLConnection
      connection.connectTimeout = 2000
      connection.readTimeout = 2000
      connection.requestMethod = "GET"
      val isHealthy = connection.responseCode == 200
      connection.disconnect()
      isHealthy
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Runs on the process listener's thread. It returns early when the status is Stopped, because
   * stopServer sets Stopped before destroying the process, so a deliberate stop is never reported
   * as a death.
   */
  private fun handleServerDeath(exitCode: Int) {
    if (_status.value is ServerStatus.Stopped) {
      return
    }
    logger.warn("llama-server process died with exit code $exitCode")
    processHandler = null
    logWriter.flush()
    loadedModelPaths = null
    updateStatus(ServerStatus.Failed("Server died unexpectedly (exit code $exitCode)"))
  }

  /**
   * A repeated call returns early. The status changes to Stopped before destroyProcess so the
   * termination callback leaves it alone. Waiting for exit happens in cs so the caller does not
   * block, which is why ensureRunning captures the handle first and waits itself.
   */
  fun stopServer() {
    if (_status.value is ServerStatus.Stopped) {
      return
    }

    updateStatus(ServerStatus.Stopped)
    loadedModelPaths = null

    processHandler?.let { handler ->
      logger.info("Stopping llama-server")
      if (!handler.isProcessTerminated) {
        handler.destroyProcess()

        cs.launch {
          withContext(Dispatchers.IO) { handler.waitFor() }
          logger.info("llama-server stopped")
        }
      }
    }
    processHandler = null
    logWriter.flush()
  }

  fun isRunning(): Boolean = _status.value is ServerStatus.Running

  /**
   * Stops the server before closing the HTTP client, since listLoadedModels needs a Running status
   * to use the client.
   */
  override fun dispose() {
    stopServer()
    httpClient.close()
  }

  companion object {
    const val LLAMA_CPP_LOG_FILE_NAME = "llama-server.log"

    /**
     * Returns the application-level service instance that the platform creates and disposes.
     */
    @JvmStatic
    fun getInstance(): LlamaServerManager =
      ApplicationManager.getApplication().getService(LlamaServerManager::class.java)
  }
}
