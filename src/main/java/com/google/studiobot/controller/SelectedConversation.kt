package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationState

/** The conversation the UI shows, with its latest [state]. */
data class SelectedConversation(val conversation: Conversation, val state: ConversationState)
