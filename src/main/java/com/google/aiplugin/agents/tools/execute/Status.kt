package com.google.aiplugin.agents.tools.execute

import kotlinx.serialization.Serializable

/** Where a shell command is in its run. */
@Serializable
enum class Status {
  /** Not started. */
  Unknown,
  /** Starting, or waiting for approval. */
  Waiting,
  /** Running. */
  Active,
  /** Ended with exit code 0, or one that means no error. */
  Finished,
  /** Could not run, or ended with an error. */
  Failed,
  /** Stopped before it ended. */
  Interrupted,
}
