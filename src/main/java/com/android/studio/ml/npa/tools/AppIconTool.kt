package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.LlmAgentTool

/** Offers the app icon agent to the coder: a call makes the app's adaptive icon. */
class AppIconTool(
  override val name: String,
  override val description: String,
  llmAgent: LlmAgent,
) : AgentTool<LlmAgentTool.Args> {
  private val tool = LlmAgentTool(name, description, llmAgent)

  override fun createHandler(args: LlmAgentTool.Args): AgentToolHandler = tool.createHandler(args)
}
