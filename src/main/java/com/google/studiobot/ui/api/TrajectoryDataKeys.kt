package com.google.studiobot.ui.api

import com.intellij.openapi.actionSystem.DataKey

/** Data keys the trajectory UI hands to its actions. */
object TrajectoryDataKeys {
  /** Keys read by the action that opens a conversation in a new editor tab. */
  object OpenTab {
    /** The conversation to open; none opens an empty tab. */
    val CONVERSATION_ID_KEY: DataKey<String> = DataKey.create("trajectory.openTab.conversationId")

    /** The id of the tab's controller; none gets a fresh id. */
    val CONTROLLER_ID_KEY: DataKey<String> = DataKey.create("trajectory.openTab.controllerId")
  }
}
