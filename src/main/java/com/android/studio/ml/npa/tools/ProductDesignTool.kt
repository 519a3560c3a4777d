package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.LlmAgentTool

/** Offers the product design agent to the manager: a call writes the project brief. */
class ProductDesignTool(
  override val name: String,
  override val description: String,
  productDesignAgent: LlmAgent,
) : AgentTool<LlmAgentTool.Args> {
  private val tool = LlmAgentTool(name, description, productDesignAgent)

  override fun createHandler(args: LlmAgentTool.Args): AgentToolHandler = tool.createHandler(args)
}
