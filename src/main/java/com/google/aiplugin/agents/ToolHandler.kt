package com.google.aiplugin.agents

/** Runs one call of a [Tool]. */
interface ToolHandler {
  /** Runs the call and returns its response, or null when there is nothing to return. */
  suspend fun handle(): Response?
}
