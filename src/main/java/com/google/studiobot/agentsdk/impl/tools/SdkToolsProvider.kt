package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** Offers the tools of the agent runtime itself. */
class SdkToolsProvider : AbstractToolsProvider() {
  init {
    register(ToolSetId.ASK_USER, AskUserTool::class)
  }
}
