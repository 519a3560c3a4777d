package com.android.studio.ml.bot

/** How the chat answers a query: the model alone, or the agent with its tools. */
enum class ResponseMode {
  Chat,
  Agent,
}
