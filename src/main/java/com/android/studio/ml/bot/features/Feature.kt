package com.android.studio.ml.bot.features

/** An IDE feature that uses a model of its own choice. */
enum class Feature {
  /** Suggesting commit messages in the commit UI. */
  CommitMessage,

  /** Answers other IDE features ask for through [com.android.tools.idea.studiobot.StudioBot.model]. */
  Generate,

  /** Transforming files, such as writing the outlines of a file. */
  Transform,
}
