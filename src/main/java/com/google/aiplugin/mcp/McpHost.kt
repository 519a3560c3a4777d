/*
 * Reads a JSON list of MCP servers from the IDE config folder, starts each one as a child process
 * that speaks MCP over its standard input and output, and collects the tools each server offers.
 * Connecting happens lazily, on the first getTools call, which blocks until each server has
 * connected or its 20-second timeout has passed. A server that fails is logged and adds no tools.
 * Every started process goes into a shared list, so dispose can destroy them when the project's
 * service is disposed.
 */
package com.google.aiplugin.mcp

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The MCP servers the agents of [project] may use: those listed in `mcp.json` in the IDE's config
 * folder, `{"mcpServers": {"<name>": {"command": "...", "args": [...], "env": {...}}}}`. Each is
 * started as a process that speaks MCP on its standard input and output, on first use.
 */
@Service(Service.Level.PROJECT)
class McpHost(private val project: Project) : Disposable {
  /**
   * Guarded by its own monitor, because connect adds to it on an IO thread and dispose reads it
   * from another thread.
   */
  private val processes = mutableListOf<Process>()

  /**
   * Servers are connected one after another, so the first caller may wait up to 20 seconds per
   * configured server. If readServers throws, for example on malformed JSON, the lazy value stays
   * unset and the next call tries again.
   */
  private val connectedTools: Map<Tool, Client> by lazy {
    runBlocking(Dispatchers.IO) {
      // runCatching also catches the timeout, so one slow or broken server only loses its own
      // tools.
      readServers().flatMap { (name, server) ->
        runCatching { withTimeout(CONNECT_TIMEOUT_MS) { connect(server) } }
          .onFailure { LOG.warn("MCP server $name of ${project.name} did not start", it) }
          .getOrDefault(emptyList())
      }
    }.toMap()
  }

  /** The tools of the connected servers, each with the client of its server. */
  fun getTools(): Map<Tool, Client> = connectedTools

  /**
   * A missing file or a missing "mcpServers" key gives no servers. An entry that is not a JSON
   * object throws here, outside the per-server runCatching.
   */
  private fun readServers(): Map<String, JsonObject> {
    val file = configFile()
    if (!file.exists()) return emptyMap()
    val servers = Json.parseToJsonElement(file.readText()).jsonObject["mcpServers"]?.jsonObject
    return servers.orEmpty().mapValues { it.value.jsonObject }
  }

  private suspend fun connect(server: JsonObject): List<Pair<Tool, Client>> {
    // A missing "command" throws NoSuchElementException, which is caught per server. For example,
    // {"command": "npx", "args": ["-y", "srv"]} runs ["npx", "-y", "srv"].
    val command = listOf(server.getValue("command").jsonPrimitive.content) +
      server["args"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
    val process =
      ProcessBuilder(command)
        .apply {
          // Entries are added to the inherited environment and override variables of the same
          // name. stderr is discarded, so it is never read.
          server["env"]?.jsonObject?.forEach { (key, value) ->
            environment()[key] = value.jsonPrimitive.content
          }
        }
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
    // Registered before connecting, so dispose still destroys a process whose handshake later
    // times out.
    synchronized(processes) { processes += process }
    val client = Client(Implementation(name = CLIENT_NAME, version = CLIENT_VERSION))
    // The transport reads the server's standard output and writes to its standard input.
    client.connect(
      StdioClientTransport(
        process.inputStream.asSource().buffered(),
        process.outputStream.asSink().buffered(),
      )
    )
    // Every tool of this server is paired with the same client.
    return client.listTools().tools.map { it to client }
  }

  override fun dispose() {
    synchronized(processes) { processes.forEach { it.destroy() } }
  }

  companion object {
    private val LOG = Logger.getInstance(McpHost::class.java)
    /**
     * Covers starting the process, the handshake and listing the tools of one server.
     */
    private const val CONNECT_TIMEOUT_MS = 20_000L
    private const val CLIENT_NAME = "ide-agent"
    private const val CLIENT_VERSION = "1.0"

    /** The file that lists the servers. */
    fun configFile(): Path = PathManager.getConfigDir().resolve("mcp.json")

    /** The host of [project]. */
    fun getInstance(project: Project): McpHost = project.service()
  }
}
