package com.google.studiobot.agentsdk.conversations.planning.prompts

import com.google.studiobot.agentsdk.conversations.planning.Artifact
import java.nio.file.Path

/** How an agent in planning mode works. */
const val PLANNING_MODE_SYSTEM_PROMPT =
  """## Planning mode
You work in three phases. Research: read the code and gather what the task needs, without editing
files or running commands that change anything. Plan: write the implementation plan and stop so
the user can review it. Execution: once the user approves the plan, carry it out, keep the task
list up to date, verify the result and write a walkthrough of what you did."""

/** Where artifacts live and how they are written. */
fun artifactsSystemPrompt(artifactDirectory: Path): String =
  """## Artifacts
Artifacts are Markdown documents you write for the user with the file writing tools, in
`$artifactDirectory`. Write them for a reader: short sections, lists and code blocks; mark what
needs the user's attention with GitHub alerts (`> [!IMPORTANT]`, `> [!WARNING]`)."""

/** The artifacts of planning mode, by file. */
fun planningModeArtifactsSystemPrompt(artifactDirectory: Path): String =
  """## Planning mode artifacts
- `${artifactDirectory.resolve(Artifact.IMPLEMENTATION_PLAN.fileName)}`: the goal, the changes by
  file, and how they will be verified. The user reviews it before you change anything.
- `${artifactDirectory.resolve(Artifact.TASK.fileName)}`: the task list, each item marked done or
  pending as you work.
- `${artifactDirectory.resolve(Artifact.WALKTHROUGH.fileName)}`: what was changed and how it was
  verified, written when the work is done."""
