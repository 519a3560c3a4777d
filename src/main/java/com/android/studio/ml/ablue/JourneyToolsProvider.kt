/*
 * Registers the run-journey tool set so that RunJourneyTool is offered only while the Journeys
 * run-with-agent flag is enabled.
 */
package com.android.studio.ml.ablue

import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/**
 * Registers Journey tools with the Studio Bot.
 */
class JourneyToolsProvider : AbstractToolsProvider() {

  init {
    register(ToolSetId.RUN_JOURNEY, RunJourneyTool::class) {
      StudioFlags.JOURNEYS_WITH_GEMINI_RUN_WITH_AGENT.get()
    }
  }
}
