package com.google.studiobot.controller

/** Which conversation the UI asks to show. */
sealed interface ConversationSelection {
  /** An empty conversation: one without a query is reused, else one is created. */
  data object EmptyConversation : ConversationSelection

  /** The conversation [id]. */
  data class ExistingConversation(val id: String) : ConversationSelection

  /** The first conversation in state order, or a new one. */
  data object LatestOrCreate : ConversationSelection
}
