package com.android.studio.ml.designer.compose.preview.agents.roadmap.domain

/**
 * The roadmap of an agent session: its [phases] in order, each naming its steps by id, and the
 * [steps] by id.
 */
data class Roadmap(
  val sessionId: String,
  val name: String,
  val phases: List<RoadmapPhase>,
  val steps: Map<String, RoadmapStep>,
) {
  /** A named group of steps, listed by [stepIds] in order. */
  data class RoadmapPhase(val name: String, val stepIds: List<String>)

  /** One step of the roadmap, with the file it produced in [artifactPath] (blank if none). */
  data class RoadmapStep(
    val id: String,
    val name: String,
    val status: StepStatus,
    val message: String? = null,
    val artifactPath: String = "",
    val stepDuration: StepDuration = StepDuration(),
  ) {
    /** The state of a step. */
    enum class StepStatus {
      PENDING,
      RUNNING,
      WAITING_FOR_USER,
      PAUSED,
      COMPLETED,
      FAILED,
      SKIPPED;

      /** True once the step will not run any more. */
      val isFinished: Boolean
        get() = this == COMPLETED || this == FAILED || this == SKIPPED
    }

    /**
     * The time a step was active: [accumulatedActiveDurationMillis] up to its last pause, and
     * [lastResumeTimeMillis] while it is running.
     */
    data class StepDuration(
      val accumulatedActiveDurationMillis: Long = 0L,
      val lastResumeTimeMillis: Long? = null,
    )
  }
}
