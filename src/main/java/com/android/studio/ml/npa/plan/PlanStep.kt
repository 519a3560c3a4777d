package com.android.studio.ml.npa.plan

import kotlinx.serialization.Serializable

/**
 * One step of a project plan, as the planner writes it; [startTimeMillis] and [durationMillis]
 * record when it was picked and how long it took.
 */
@Serializable
data class PlanStep(
  val id: String,
  val description: String,
  var status: TaskStatus = TaskStatus.PENDING,
  var detailedUpdates: String? = null,
  val acceptanceCriteria: List<String> = emptyList(),
  var startTimeMillis: Long? = null,
  var durationMillis: Long? = null,
)
