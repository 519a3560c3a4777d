package com.android.studio.ml.bot.agents.tools.build

/** The state of a build or sync run by a build tool. */
enum class Status {
  /** Nothing is known yet, or the state was not restored. */
  Unknown,
  /** The build was started and has not finished. */
  Waiting,
  /** The build was cancelled before it finished. */
  Interrupted,
  FinishedSuccessfully,
  /** The build ran to its end and reported errors. */
  FinishedWithErrors,
  /** The build could not run. */
  Failed,
}
