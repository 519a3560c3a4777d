package com.android.studio.ml.bot.ui.compose.components.agent

import com.android.studio.ml.SmlBundle
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool

/**
 * The title of a call of [tool] with [parsedArgs]: its running text until a [response] comes,
 * then its completed text, or its failure; the tool's name when the arguments did not decode.
 */
fun getToolDisplayText(tool: Tool<*>, parsedArgs: Any?, response: Response?): String {
  @Suppress("UNCHECKED_CAST") val anyTool = tool as Tool<Any>
  return when {
    parsedArgs == null -> tool.name
    response == null -> anyTool.getRunningDisplayText(parsedArgs)
    response.error != null ->
      SmlBundle.message("sml.studiobot.timeline.agent.tool.failed", tool.name, response.error)
    else -> anyTool.getCompletedDisplayText(parsedArgs)
  }
}
