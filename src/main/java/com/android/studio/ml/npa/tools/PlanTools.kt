package com.android.studio.ml.npa.tools

import com.android.studio.ml.designer.compose.preview.agents.roadmap.RoadmapService
import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import com.android.studio.ml.npa.plan.PlanStep
import com.android.studio.ml.npa.plan.TaskStatus
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The outcome of a plan operation, returned to the model. */
sealed interface PlanResult {
  val message: String

  data class Success(override val message: String) : PlanResult

  data class Error(override val message: String) : PlanResult

  /** This result as a tool response. */
  fun toResponseV1(): Response =
    when (this) {
      is Success -> Response.success(message)
      is Error -> Response.error(message, Response.ToolExecutionStatus.ERROR_OCCURRED)
    }
}

/**
 * The plan of a session, kept in `plan.json` (with the project's description and brief) in the
 * session folder [root]. Each change is also shown in the session's roadmap.
 */
class PlanTools(
  private val project: Project,
  private val sessionId: String,
  private val root: Path,
) {
  private val planFile = root.resolve(PLAN_FILE)

  /** The steps of the plan, as last saved. */
  val currentPlan: MutableList<PlanStep> = loadPlan()

  /** True when no plan was saved. */
  fun isEmpty(): Boolean = currentPlan.isEmpty()

  fun saveProjectDescription(description: String) = write(DESCRIPTION_FILE, description)

  fun saveProjectBrief(brief: String) = write(BRIEF_FILE, brief)

  /** The step [taskId] as JSON. */
  fun getTaskDetails(taskId: String): PlanResult =
    currentPlan.find { it.id == taskId }?.let { PlanResult.Success(it.toJson()) }
      ?: PlanResult.Error("No task $taskId in the plan.")

  /** Reads the plan from disk again and lists its steps. */
  fun reloadPlan(): PlanResult =
    if (!planFile.exists()) PlanResult.Error("No plan has been saved.")
    else
      PlanResult.Success(
        "Plan reloaded:\n" +
          loadPlan().joinToString("\n") { "- ${it.id} [${it.status}]: ${it.description}" }
      )

  /** Replaces the plan with [steps], each a [PlanStep] as JSON, and returns the next step. */
  suspend fun savePlanSteps(steps: List<String>): PlanResult = locked {
    val parsed =
      try {
        steps.map { JSON.decodeFromString(PlanStep.serializer(), it) }
      } catch (e: IllegalArgumentException) {
        return@locked PlanResult.Error("Invalid plan step: ${e.message}")
      }
    if (parsed.isEmpty()) return@locked PlanResult.Error("The plan has no steps.")
    currentPlan.clear()
    currentPlan += parsed
    save()
    PlanResult.Success("Plan saved with ${parsed.size} steps. " + nextPendingText())
  }

  /**
   * Marks the first pending step IN_PROGRESS and returns it; fails while a step is in progress or
   * when there is no plan.
   */
  suspend fun getNextTask(): PlanResult = locked {
    if (currentPlan.isEmpty()) {
      return@locked PlanResult.Error("The plan is empty; save its steps first.")
    }
    currentPlan.find { it.status == TaskStatus.IN_PROGRESS }?.let {
      return@locked PlanResult.Error("Task ${it.id} is still in progress; update it first.")
    }
    val next = currentPlan.find { it.status == TaskStatus.PENDING }
      ?: return@locked PlanResult.Success("All tasks are done.")
    next.status = TaskStatus.IN_PROGRESS
    next.startTimeMillis = System.currentTimeMillis()
    save()
    PlanResult.Success("Next task:\n" + next.toJson())
  }

  /**
   * Sets the [status] and [detailedUpdates] of step [taskId]; a completed or blocked step gets its
   * duration. Returns the next pending step.
   */
  suspend fun updateTask(taskId: String, status: TaskStatus, detailedUpdates: String): PlanResult =
    locked {
      val step =
        currentPlan.find { it.id == taskId } ?: return@locked PlanResult.Error("No task $taskId.")
      step.status = status
      step.detailedUpdates = detailedUpdates
      if (status == TaskStatus.COMPLETED || status == TaskStatus.BLOCKED) {
        step.durationMillis = step.startTimeMillis?.let { System.currentTimeMillis() - it }
      }
      save()
      PlanResult.Success("Task $taskId is $status. " + nextPendingText())
    }

  /**
   * Runs [change] under the lock of the session folder, on the plan as it is on disk now, so that
   * plan tools called together see each other's changes.
   */
  private suspend fun locked(change: suspend () -> PlanResult): PlanResult =
    LOCKS.computeIfAbsent(root.toAbsolutePath().normalize()) { Mutex() }.withLock {
      currentPlan.clear()
      currentPlan += loadPlan()
      change()
    }

  private fun nextPendingText(): String =
    currentPlan.find { it.status == TaskStatus.PENDING }
      ?.let { "Next pending task:\n" + it.toJson() }
      ?: "No pending tasks are left."

  private fun loadPlan(): MutableList<PlanStep> =
    if (planFile.exists()) {
      JSON.decodeFromString(PLAN_SERIALIZER, planFile.readText()).toMutableList()
    } else {
      mutableListOf()
    }

  private fun PlanStep.toJson(): String = JSON.encodeToString(PlanStep.serializer(), this)

  /** Writes [fileName] whole at once, so that a reader outside the lock never sees it half done. */
  private fun write(fileName: String, text: String) {
    root.createDirectories()
    val temp = Files.createTempFile(root, fileName, ".tmp").apply { writeText(text) }
    Files.move(temp, root.resolve(fileName), ATOMIC_MOVE, REPLACE_EXISTING)
  }

  /** Writes the plan and shows it as the session's roadmap. */
  private suspend fun save() {
    write(PLAN_FILE, JSON.encodeToString(PLAN_SERIALIZER, currentPlan))
    val description = root.resolve(DESCRIPTION_FILE).takeIf { it.exists() }?.readText()
    val name = description?.lineSequence()?.firstOrNull()?.ifBlank { null } ?: "Project plan"
    val phase = Roadmap.RoadmapPhase("", currentPlan.map { it.id })
    val steps =
      currentPlan.associate { step ->
        step.id to
          Roadmap.RoadmapStep(
            id = step.id,
            name = step.description.lineSequence().first(),
            status = step.status.toStepStatus(),
            message = step.detailedUpdates,
            stepDuration =
              Roadmap.RoadmapStep.StepDuration(
                step.durationMillis ?: 0L,
                step.startTimeMillis.takeIf { step.status == TaskStatus.IN_PROGRESS },
              ),
          )
      }
    RoadmapService.getInstance(project).saveRoadmap(Roadmap(sessionId, name, listOf(phase), steps))
  }

  private fun TaskStatus.toStepStatus(): Roadmap.RoadmapStep.StepStatus =
    when (this) {
      TaskStatus.PENDING -> Roadmap.RoadmapStep.StepStatus.PENDING
      TaskStatus.IN_PROGRESS -> Roadmap.RoadmapStep.StepStatus.RUNNING
      TaskStatus.COMPLETED -> Roadmap.RoadmapStep.StepStatus.COMPLETED
      TaskStatus.BLOCKED -> Roadmap.RoadmapStep.StepStatus.FAILED
    }

  companion object {
    private const val PLAN_FILE = "plan.json"
    private const val DESCRIPTION_FILE = "project_description.md"
    private const val BRIEF_FILE = "project_brief.md"
    private val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val PLAN_SERIALIZER = ListSerializer(PlanStep.serializer())
    private val LOCKS = ConcurrentHashMap<Path, Mutex>()

    /** The plan tools of the V1 agents. */
    val tools: List<Tool<*>>
      get() =
        listOf(
          GetTaskDetailsToolV1(),
          PickNextTaskToolV1(),
          ReloadPlanToolV1(),
          SavePlanStepsToolV1(),
          UpdateTaskToolV1(),
        )
  }
}
