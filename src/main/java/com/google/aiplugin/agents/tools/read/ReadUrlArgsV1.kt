/*
 * Arguments for a URL-reading tool call, decoded with kotlinx.serialization, each field carrying a
 * ToolArgument description.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName makes the JSON key search_instructions rather than the property name
 * searchInstructions.
 */
@Serializable
data class ReadUrlArgsV1(
  @ToolArgument("The URL to read") val url: String,
  @ToolArgument("Specific instructions for what information to extract from the URL")
  @SerialName("search_instructions")
  val searchInstructions: String,
)
