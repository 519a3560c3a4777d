package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.datamodel.icons.ToolIconEnum

/** What a read_url call with [args] shows: the URL read. */
internal fun createPayload(args: ReadUrlArgs) =
  SimplePayload(
    args,
    ToolIconEnum.WEB,
    AgentsCoreBundle.message("sml.studiobot.agent.tool.readUrl.running", args.url),
    AgentsCoreBundle.message("sml.studiobot.agent.tool.readUrl.completed", args.url),
  )
