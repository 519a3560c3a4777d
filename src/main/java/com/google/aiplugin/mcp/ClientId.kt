package com.google.aiplugin.mcp

import io.modelcontextprotocol.kotlin.sdk.client.Client

/** The id of the MCP server this client is connected to: the name the server gives itself. */
fun Client.id(): String = serverVersion?.name ?: "unknown"
