package com.google.aiplugin.backends.runtime.llamacpp

import java.nio.file.Files
import java.nio.file.Path

/**
 * Settings of the local llama-server. Each effective value comes from a system property, else from
 * an environment variable, else from its default:
 * - server binary: `-Dllama.server.path` / `LLAMA_SERVER_PATH`, default `stubs/llama-server` under
 *   the working directory when it exists;
 * - model file: `-Dllama.model.path` / `LLAMA_MODEL_PATH`, default none (the caller's models);
 * - port: `-Dllama.server.port` / `LLAMA_SERVER_PORT`, default [DEFAULT_PORT];
 * - context size: `-Dllama.server.context.size` / `LLAMA_SERVER_CONTEXT_SIZE`;
 * - GPU layers: `-Dllama.server.gpu.layers` / `LLAMA_SERVER_GPU_LAYERS` (0 runs on the CPU only);
 * - verbose output: `-Dllama.server.verbose` / `LLAMA_SERVER_VERBOSE`.
 * The server always listens on this machine, at [HOST].
 */
object LlamaServerConfig {
  const val HOST = "127.0.0.1"
  const val DEFAULT_PORT = 8080
  const val DEFAULT_CONTEXT_SIZE = 8192
  const val DEFAULT_GPU_LAYERS = 99
  const val CHECK_HEALTH_MAX_RETRIES = 60
  const val CHECK_HEALTH_DELAY_MS = 500L

  private const val DEFAULT_SERVER_PATH = "stubs/llama-server"

  private fun setting(property: String, variable: String): String? =
    System.getProperty(property)?.takeIf { it.isNotBlank() }
      ?: System.getenv(variable)?.takeIf { it.isNotBlank() }

  /** The llama-server binary, or null when none is configured or found. */
  fun getEffectiveServerPath(): Path? =
    setting("llama.server.path", "LLAMA_SERVER_PATH")?.let { Path.of(it) }
      ?: Path.of(DEFAULT_SERVER_PATH).toAbsolutePath().takeIf { Files.exists(it) }

  /** The configured model file, which wins over the models a caller asks for. */
  fun getEffectiveModelPath(): Path? =
    setting("llama.model.path", "LLAMA_MODEL_PATH")?.let { Path.of(it) }

  /** The port the server listens on. */
  fun getEffectivePort(): Int =
    setting("llama.server.port", "LLAMA_SERVER_PORT")?.toInt() ?: DEFAULT_PORT

  /** The context size, in tokens, the server loads the model with. */
  fun getEffectiveContextSize(): Int =
    setting("llama.server.context.size", "LLAMA_SERVER_CONTEXT_SIZE")?.toInt()
      ?: DEFAULT_CONTEXT_SIZE

  /** How many model layers go to the GPU. */
  fun getEffectiveGpuLayers(): Int =
    setting("llama.server.gpu.layers", "LLAMA_SERVER_GPU_LAYERS")?.toInt() ?: DEFAULT_GPU_LAYERS

  /** True if the server logs verbosely. */
  fun getEffectiveVerbose(): Boolean =
    setting("llama.server.verbose", "LLAMA_SERVER_VERBOSE")?.toBoolean() ?: false

  /** The base URL of the server, e.g. `http://127.0.0.1:8080`. */
  fun getEffectiveEndpoint(): String = "http://$HOST:${getEffectivePort()}"
}
