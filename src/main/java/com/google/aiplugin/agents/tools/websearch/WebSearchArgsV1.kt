package com.google.aiplugin.agents.tools.websearch

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of web_search. */
@Serializable
data class WebSearchArgsV1(@ToolArgument(description = "What to search for") val query: String)
