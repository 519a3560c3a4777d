package com.google.studiobot.agentsdk.models

/** The roles a model can be assigned in the model set: the agent's thinking, quick edits... */
enum class ModelSlot {
  /** The model the agent reasons and chats with. */
  Thinking,

  /** The model of quick edits in the editor. */
  QuickEdit,
}
