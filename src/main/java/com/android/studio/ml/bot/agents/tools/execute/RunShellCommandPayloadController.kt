package com.android.studio.ml.bot.agents.tools.execute

import com.google.aiplugin.agents.tools.execute.RunShellCommandPayload
import com.google.studiobot.ui.api.PayloadController
import com.intellij.openapi.project.Project

/** The controller of a run_shell_command card. */
interface RunShellCommandPayloadController : PayloadController {
  /** The call the card shows. */
  val payload: RunShellCommandPayload
}

/**
 * The controller of the card showing [payload] in [project]. The card holds its terminal in the
 * payload's UI state, so there is nothing to release when it is hidden.
 */
class RunShellCommandPayloadControllerImpl(
  val project: Project,
  override val payload: RunShellCommandPayload,
) : RunShellCommandPayloadController
