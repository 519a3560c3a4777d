package com.google.tools.aiplugin.editor.changereview.session

/** The state of a fix suggestion of a review. */
enum class FixState {
  /** Shown; not chosen for fixing. */
  NOT_SELECTED,
  /** Chosen by the user for fixing. */
  SELECTED,
  /** Waiting for the fix agent. */
  QUEUED,
  IN_PROGRESS,
  COMPLETED,
  FAILED,
}
