package com.google.aiplugin.agents.logs

/** Records what an agent does, for debugging its runs. */
interface AgentLogger {
  /** Records [message] with its [details]. */
  fun debug(message: String, details: String)
}
