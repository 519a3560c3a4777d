package com.google.studiobot.agentsdk.conversations.planning

/** The documents an agent in planning mode writes into its artifact directory. */
enum class Artifact(val fileName: String, val title: String) {
  IMPLEMENTATION_PLAN("implementation_plan.artifact.md", "Implementation Plan"),
  TASK("task.artifact.md", "Task"),
  WALKTHROUGH("walkthrough.artifact.md", "Walkthrough"),
}
