package com.android.studio.ml.npa.plan

/** The state of a plan step. */
enum class TaskStatus {
  PENDING,
  IN_PROGRESS,
  COMPLETED,
  BLOCKED,
}
