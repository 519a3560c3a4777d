package com.android.studio.ml.bot.configuration

/** How the user lets the assistant read the context of their projects. */
enum class ContextSharingMode {
  /** Context of every project is shared. */
  AlwaysShare,
  /** Context is never shared. */
  NeverShare,
  /** Each project asks once, see [StudioBotProjectSettings.projectContextSharing]. */
  AskPerProject,
}
