package com.google.studiobot.container.trajectory

/** Shows the conversation after the selected one. */
internal class MoveToNextConversationAction : MoveConversationAction(1)
