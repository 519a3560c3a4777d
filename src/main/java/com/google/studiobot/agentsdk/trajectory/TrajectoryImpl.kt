package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.conversations.ConversationEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * The in-memory trajectory of a running agent. Each change publishes a new [ImmutableTrajectory]
 * in [publishedTrajectory] (running tool calls captured by [snapshotter]) and records itself in
 * [lastAction]; [truncationTimestamp] is the time of the last change before this object existed.
 */
open class TrajectoryImpl(
  override val id: String,
  private val snapshotter: ToolCallPayloadSnapshotter,
  private val clock: Clock,
  truncationTimestamp: Long,
  completedSteps: List<Step>,
  private val debugMode: Boolean,
) : MutableTrajectory {
  private val lock = Any()
  private val stepList = completedSteps.toMutableList()
  private var destructiveModificationCount = 0

  /** The next step id; starts after the numeric ids of [completedSteps]. */
  val nextIdCounter: AtomicInteger =
    AtomicInteger((completedSteps.mapNotNull { it.id.toIntOrNull() }.maxOrNull() ?: -1) + 1)

  override var eventDispatcher: (ConversationEvent) -> Unit = {}

  private val _lastAction =
    MutableStateFlow(TrajectoryAction(TrajectoryAction.Kind.CREATED, truncationTimestamp))

  /** The last change of the trajectory. */
  val lastAction: StateFlow<TrajectoryAction> = _lastAction.asStateFlow()

  private val _publishedTrajectory = MutableStateFlow(snapshot())

  /** The trajectory as of its last change. */
  val publishedTrajectory: StateFlow<ImmutableTrajectory> = _publishedTrajectory.asStateFlow()

  override val steps: List<Step>
    get() = synchronized(lock) { stepList.toList() }

  override val executionSteps: List<Step>
    get() = steps.filter { it.isSentToModel() }

  override val timelineSteps: List<Step>
    get() = if (debugMode) steps else steps.filter { it.isShownInTimeline() }

  /** The trajectory as it is now, running tool calls captured as immutable steps. */
  fun snapshot(): ImmutableTrajectory =
    ImmutableTrajectory(
      id,
      steps.map { snapshotter.snapshot(it) },
      synchronized(lock) { destructiveModificationCount },
      debugMode,
    )

  override fun newStepId(): String = nextIdCounter.getAndIncrement().toString()

  override fun addStep(step: Step) {
    synchronized(lock) { stepList.add(step) }
    publish(TrajectoryAction.Kind.STEP_ADDED)
    eventDispatcher(ConversationEvent.StepAdded(id, step))
  }

  override fun addSteps(steps: List<Step>) {
    steps.forEach { addStep(it) }
  }

  override fun replaceStep(oldStep: Step, newStep: Step) {
    synchronized(lock) {
      val index =
        stepList.indexOfFirst { it === oldStep }.takeIf { it >= 0 }
          ?: stepList.indexOfFirst { it.id == oldStep.id }
      if (index < 0) return
      // Taking back a step that was final may change what was already saved.
      if (stepList[index].isFinalState() && stepList[index] !is MutableToolCallStep) {
        destructiveModificationCount++
      }
      stepList[index] = newStep
    }
    notifyStepChanged()
  }

  override fun notifyStepChanged() {
    publish(TrajectoryAction.Kind.STEP_CHANGED)
    eventDispatcher(ConversationEvent.TrajectoryModified(id))
  }

  override fun finalizeToolCallInTrajectory(step: MutableToolCallStep): ToolCallStep {
    val finalStep = snapshotter.snapshot(step, finalState = true)
    replaceStep(step, finalStep)
    return finalStep
  }

  override fun clear() {
    synchronized(lock) {
      stepList.clear()
      destructiveModificationCount++
    }
    publish(TrajectoryAction.Kind.CLEARED)
    eventDispatcher(ConversationEvent.TrajectoryCleared(id))
  }

  override suspend fun rollback(removeLastUserQuery: Boolean) {
    synchronized(lock) {
      val lastQuery = stepList.indexOfLast { it is UserQueryStep }
      if (lastQuery < 0) return
      val keep = if (removeLastUserQuery) lastQuery else lastQuery + 1
      while (stepList.size > keep) stepList.removeAt(stepList.lastIndex)
      destructiveModificationCount++
    }
    publish(TrajectoryAction.Kind.ROLLED_BACK)
    eventDispatcher(ConversationEvent.TrajectoryModified(id))
  }

  private fun publish(kind: TrajectoryAction.Kind) {
    synchronized(lock) { _publishedTrajectory.value = snapshot() }
    _lastAction.value = TrajectoryAction(kind, clock.now().toEpochMilliseconds())
  }
}
