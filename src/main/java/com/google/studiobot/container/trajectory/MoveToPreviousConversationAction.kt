package com.google.studiobot.container.trajectory

/** Shows the conversation before the selected one. */
internal class MoveToPreviousConversationAction : MoveConversationAction(-1)
