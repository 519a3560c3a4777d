package com.google.aiplugin.agents

/** Gives an agent the notes it keeps across its runs (memory), added to its prompt. */
fun interface GlobalMemoryProvider {
  /** The notes for a run with [context], or null when there are none. */
  suspend fun getMemory(context: InvocationContext): String?
}
