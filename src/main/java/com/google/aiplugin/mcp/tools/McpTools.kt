/*
 * Turns the tools of an MCP server into the function declarations given to the model. The
 * description falls back to the tool's title, then to a generated text, and the argument schema is
 * rebuilt from the tool's input schema.
 */
package com.google.aiplugin.mcp.tools

import com.google.aiplugin.mcp.id
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ToolFunction
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** [tool] of the MCP server of [client] as a function declaration for the model. */
fun toToolFunction(tool: Tool, client: Client): ToolFunction =
  ToolFunction(
    name = tool.name,
    description =
      tool.description ?: tool.title ?: "Tool ${tool.name} of MCP server ${client.id()}",
    inputSchema = tool.toInputSchema(),
  )

/** The JSON schema of [Tool]'s arguments. */
fun Tool.toInputSchema(): InputSchema =
  InputSchema.Json(
    buildJsonObject {
        // The type is always "object". properties and required are copied only when present, and
        // any other key of the tool's schema is dropped.
        put("type", JsonPrimitive("object"))
        inputSchema.properties?.let { put("properties", it) }
        inputSchema.required?.let { put("required", JsonArray(it.map(::JsonPrimitive))) }
      }
      .toString()
  )
