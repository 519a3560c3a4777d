package com.android.studio.ml.bot.agents

/** How the agent answers a query, as picked in the query box: its [title] and [description]. */
enum class ConversationMode(val title: String, val description: String) {
  /** Answers questions without changing the project. */
  ASK("Ask", "Answers questions and explains code without changing files"),

  /** Works on the task straight away, calling tools as needed. */
  FAST("Agent", "Works on the task right away, reading and editing files as needed"),

  /** Makes a plan for the task first and works through it step by step. */
  PLANNING("Planning", "Makes a plan for the task first, then carries it out step by step"),
}
