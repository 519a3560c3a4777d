package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.conversations.ConversationEvent

/** The steps of one agent's conversation. */
interface Trajectory {
  /** Unique id of the trajectory. */
  val id: String

  /** All steps, oldest first. */
  val steps: List<Step>

  /** The steps sent to the model. */
  val executionSteps: List<Step>

  /** The steps shown in the timeline. */
  val timelineSteps: List<Step>
}

/** A [Trajectory] that an agent run adds steps to. */
interface MutableTrajectory : Trajectory {
  /** Receives StepAdded, TrajectoryModified and TrajectoryCleared events. */
  var eventDispatcher: (ConversationEvent) -> Unit

  /** A new step id, unique in this trajectory. */
  fun newStepId(): String

  /** Appends [step]. */
  fun addStep(step: Step)

  /** Appends [steps] in order. */
  fun addSteps(steps: List<Step>)

  /** Puts [newStep] where [oldStep] is. */
  fun replaceStep(oldStep: Step, newStep: Step)

  /** Tells observers that a step changed in place (a running tool call, mostly). */
  fun notifyStepChanged()

  /** Replaces the running [step] by its final immutable form and returns that. */
  fun finalizeToolCallInTrajectory(step: MutableToolCallStep): ToolCallStep

  /** Removes all steps. */
  fun clear()

  /**
   * Removes the steps after the last user query, and that query too if [removeLastUserQuery].
   */
  suspend fun rollback(removeLastUserQuery: Boolean)
}

/** A change of a trajectory, at [time] (epoch milliseconds). */
data class TrajectoryAction(val kind: Kind, val time: Long) {
  /** The kinds of change. */
  enum class Kind {
    CREATED,
    STEP_ADDED,
    STEP_CHANGED,
    CLEARED,
    ROLLED_BACK,
  }
}

/** The steps as text, one step a line, for logs and debugging. */
fun Trajectory.getTrajectoryAsText(): String =
  steps.joinToString("\n") { step ->
    when (step) {
      is TextBaseStep -> "[${step.type}] ${step.text}"
      is ModelResponseStep ->
        "[${step.type}] ${step.text.orEmpty()}" +
          step.toolCalls.joinToString("") { " ${it.name}(${it.args})" }
      is ToolCallStep -> "[${step.type}] ${step.toolName}: ${step.response.message}"
      else -> "[${step.type}] $step"
    }
  }
