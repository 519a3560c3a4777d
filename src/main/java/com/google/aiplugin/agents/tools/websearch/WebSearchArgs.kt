package com.google.aiplugin.agents.tools.websearch

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of web_search. */
@Serializable
data class WebSearchArgs(@ToolArgument(description = "What to search for") val query: String)
