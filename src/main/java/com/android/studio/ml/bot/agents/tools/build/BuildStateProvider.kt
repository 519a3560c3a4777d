package com.android.studio.ml.bot.agents.tools.build

import kotlinx.coroutines.flow.StateFlow

/** A build tool handler whose state the build card shows. */
sealed interface BuildStateProvider {
  /** The build status. */
  val status: StateFlow<Status>

  /** A build running in this session: its status and its live console text. */
  interface Active : BuildStateProvider {
    val consoleState: StateFlow<String>
  }

  /** A build restored from a saved conversation: only its final status is known. */
  interface Restored : BuildStateProvider
}
