/*
 * Bundles what a tool call needs during one agent run (project, coroutine scope, model, permission
 * checker, session storage and document tracker) and carries out tool actions against it.
 * isPermissionApproved first applies the checker's stored decision. Only an Ask decision leads to
 * a user prompt through requestUserInput, which marks the step as waiting and adds the time spent
 * blocked. Every decision is written into the step's payload, and a rejection also sets an error
 * response on the step. The companion create builds the root context, and makeSubAgentContext and
 * withNewScope derive further contexts from it with copy.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.AgentEnvironment
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.UserRequestHandler
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.datetime.Clock

/**
 * Implementation of InvocationContext
 */
data class InvocationContextImpl(
  override val project: Project,
  override val scope: CoroutineScope,
  override val conversationId: String,
  override val trajectoryId: String,
  override val isSubAgent: Boolean,
  override val permissionChecker: PermissionChecker,
  override val model: ModelApi,
  override val runConfig: RunConfig,
  override val generationConfig: GenerationConfig,
  override val documentTracker: AgentDocumentTracker,
  override val rootSessionStorage: SessionStorage,
  override val sessionStorage: SessionStorage,
  override val eventDispatcher: (ConversationEvent) -> Unit,
  override val blobFactory: BlobFactory,

  /** Agent environment */
  val agentEnvironment: AgentEnvironment,
  /** Handles user requests for the tool */
  val userRequestHandler: UserRequestHandler,

  /**
   * The current ongoing trajectory, or null if no trajectory is running.
   */
  val currentTrajectory: TrajectoryImpl?,

  /** Clock implementation */
  val clock: Clock = Clock.System,

  /** Flag indicating the agent stop was requested */
  private val isAgentStopped: AtomicBoolean = AtomicBoolean(false),

) : InvocationContext, BlobFactory by blobFactory {

  /**
   * Read from the model on every access rather than stored, so it always matches the model's
   * current config.
   */
  override val modelConfig: ModelConfig
    get() = model.config

  /**
   * withNewScope copies this context without replacing the flag, so both contexts share the same
   * AtomicBoolean and stopping either one stops the other. makeSubAgentContext gives each
   * sub-agent its own flag instead.
   */
  override fun stopAgent() {
    isAgentStopped.set(true)
  }

  override fun isAgentStopped(): Boolean = isAgentStopped.get()

  /**
   * Create a new invocation context for a sub-agent
   */
  override fun makeSubAgentContext(trajectoryId: String): InvocationContext {
    // Requires the root storage to be a DefaultSessionStorage; any other implementation makes this
    // cast throw ClassCastException.
    val sessionStorage = (rootSessionStorage as DefaultSessionStorage).getSessionStorageForSubAgent(trajectoryId)
    // Keeps the parent's permission settings, but the allowlist combines the sub-agent's own
    // locations with the root's, so paths approved at either level pass.
    val permissionChecker = PermissionChecker(
      project = project,
      permissionSettings = permissionChecker.settings,
      allowlistedRoots = sessionStorage.allowListedLocations + rootSessionStorage.allowListedLocations,
    )

    // Starts with no initial checksums, so the sub-agent tracks no documents from the parent.
    val documentTracker = AgentDocumentTrackerImpl()

    // Copy the current context and override the trajectoryId, permissionChecker, documentTracker and
    // sessionStorage. The trajectory, the sessionStorage and the documentTracker are specific to each
    // sub-agent.
    return copy(
      trajectoryId = trajectoryId,
      isSubAgent = true,
      permissionChecker = permissionChecker,
      documentTracker = documentTracker,
      sessionStorage = sessionStorage,
      isAgentStopped = AtomicBoolean(false), // reset agent stop flag for new sub agent context
    )
  }

  /**
   * The new SupervisorJob is a child of the current Job, so cancelling the parent scope also
   * cancels this one. A failing coroutine launched here does not cancel its siblings or the
   * parent. If the scope has no Job, the new job has no parent.
   */
  fun withNewScope(): InvocationContext =
    copy(scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job])))

  /**
   * A new handler is built for each query, and only enableWebSearch is overridden on a copy, so
   * the stored generationConfig is left unchanged.
   */
  override suspend fun queryModel(request: String, systemPrompt: String?, enableWebSearch: Boolean): String {
    val modelContext = SimpleModelHandler(model, runConfig, generationConfig.copy(enableWebSearch = enableWebSearch))
    return modelContext.queryModel(request, systemPrompt)
  }

  override suspend fun <ResultT> requestUserInput(
    step: MutableToolCallStep,
    request: UserRequest<ResultT>,
  ): ResultT {
    // The status is set before the request is enqueued, so the step already shows as waiting when
    // the handler receives it.
    step.status = StepStatus.WAITING_FOR_USER
    val result = userRequestHandler.addNewRequest(this.trajectoryId, step, request)

    // Timing starts after enqueueing and stops when the result arrives. For example, 1000 ms to
    // 4500 ms adds 3500 ms. The value adds up across repeated requests on the same step, and
    // nothing is added if await throws.
    val timeStarted = clock.now().toEpochMilliseconds()
    return result.await().also {
      step.blockedDurationMs += clock.now().toEpochMilliseconds() - timeStarted
    }
  }



  override suspend fun isPermissionApproved(
    step: MutableToolCallStep,
    request: PermissionRequest,
  ): Boolean {
    val context = PermissionChecker.Context(project, permissionChecker)
    // Only AbstractPermissionRequest exposes the approval options used below, so any other
    // PermissionRequest fails here.
    val abstractRequest = request as? AbstractPermissionRequest ?: throw RuntimeException(
      "Received PermissionRequest that is not AbstractPermissionRequest"
    )
    // The checker reads IDE state, so it runs inside a read action.
    val decision = readAction { permissionChecker.getDecision(context, abstractRequest) }
    when (decision) {
      is PermissionDecision.Approved -> {
        // Approved means no prompt is shown; the decision is still recorded on the payload so the
        // step reflects it.
        applyDecision(step, decision)
        return true
      }
      is PermissionDecision.Denied -> {
        applyDecision(step, decision)
        val permissionName = resolvePermissionName(abstractRequest, context)

        // A rationale of "no network" produces "automatically rejected: no network". A null
        // rationale produces "automatically rejected due to user preferences".
        val rationale =
          decision.rationale?.let { ": $it" } ?: " due to user preferences"

        step.response = Response.error(
          "Action '$permissionName' was automatically rejected$rationale",
          ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
        )
        return false
      }
      is PermissionDecision.LockedByAdministrator -> {
        applyDecision(step, decision)
        val permissionName = resolvePermissionName(abstractRequest, context)
        step.response = Response.error(
          "Action '$permissionName' was rejected because it is locked by an administrator",
          ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
        )
        return false
      }
      is PermissionDecision.Ask -> {
        // continue below.
      }
    }

    // Only the Ask case gets this far. A null or empty list means every required approval is
    // already held, so the request passes without prompting.
    val approvalOptions =  readAction { permissionChecker.getMissingApprovals(context, abstractRequest) }
    if (approvalOptions.isNullOrEmpty()) {
      // Nothing to approve
      return true
    }

    // The user's choice is recorded on the payload before the outcome is checked, so a denial is
    // kept as well.
    val permissionResult = requestUserInput(step, PermissionRequestPayload(approvalOptions, permissionChecker, abstractRequest, project))
    applyDecision(step, permissionResult)
    // The name comes from the first approval option's permission, falling back to the request's
    // own display name when that permission is null.
    val permission = (approvalOptions.first() as AbstractPermissionRequest.ApprovalOptionsImpl).permission
    val permissionName = permission?.displayName ?: abstractRequest.displayName()
    return when (permissionResult) {
      is PermissionDecision.Approved -> true
      is PermissionDecision.Denied -> {
        step.response = Response.error(
          "Action '$permissionName' was rejected by the user",
          ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
        )
        false
      }
      is PermissionDecision.LockedByAdministrator -> {
        step.response = Response.error(
          "Action '$permissionName' was rejected because it is locked by an administrator",
          ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
        )
        false
      }
      is PermissionDecision.Ask -> throw RuntimeException("Should not get PermissionDecision.Ask from the user selection")
    }
  }

  /**
   * The step's payload must implement PayloadWithPermission, otherwise this throws. The payload is
   * replaced with a copy carrying the new result, not changed in place.
   */
  private fun applyDecision(step: MutableToolCallStep, decision: PermissionDecision) {
    val payload = step.payload as? PayloadWithPermission ?: throw RuntimeException(
      "Payload must exist and be of type PayloadWithPermission"
    )
    step.updatePayload(payload.copyWithNewPermission(PermissionRequestResult(decision)))
  }

  /**
   * Used only for automatic rejections, which have no user-facing options list yet, so the
   * approval options are fetched here under a read action.
   */
  private suspend fun resolvePermissionName(abstractRequest: AbstractPermissionRequest,
                                            context: PermissionChecker.Context): String {
    val approvalOptions = readAction { abstractRequest.getApprovalOptions(context) }
    val permission =
        (approvalOptions as AbstractPermissionRequest.ApprovalOptionsImpl).permission

    return permission?.displayName ?: abstractRequest.displayName()
  }

  companion object {
    /**
     * Builds a root, non-sub-agent context with a stop flag that starts cleared. trajectoryId
     * defaults to conversationId, and the document tracker is seeded with initialChecksums.
     */
    fun create(
      project: Project,
      conversationId: String,
      trajectoryId: String = conversationId,
      model: ModelApi,
      scope: CoroutineScope,
      permissionSettings: PermissionSettings = PermissionSettings.getPermissionSettings(project),
      runConfig: RunConfig = RunConfig(),
      generationConfig: GenerationConfig = GenerationConfig.defaultForAgent(),
      initialChecksums: Map<String, Long> = emptyMap(),
      sessionStorage: SessionStorage? = null,
      documentTracker: AgentDocumentTracker = AgentDocumentTrackerImpl(initialChecksums),
      eventDispatcher: (ConversationEvent) -> Unit = {},
      agentEnvironment: AgentEnvironment,
      userRequestHandler: UserRequestHandler,
      currentTrajectory: TrajectoryImpl? = null,
      blobFactory: BlobFactory,
      clock: Clock = Clock.System,
    ): InvocationContext {
      // When no storage is passed in, a DefaultSessionStorage is created for this trajectory. That
      // type is what makeSubAgentContext later requires of the root storage.
      val storage = sessionStorage ?: DefaultSessionStorage(project, agentEnvironment, trajectoryId)
      val permissionChecker = PermissionChecker(
        project = project,
        permissionSettings = permissionSettings,
        allowlistedRoots = storage.allowListedLocations,
      )

      // The same storage object serves as both root and current session storage, so the root
      // context's allowlist and state are the ones sub-agents merge with.
      return InvocationContextImpl(
        project = project,
        scope = scope,
        conversationId = conversationId,
        trajectoryId = trajectoryId,
        isSubAgent = false,
        permissionChecker = permissionChecker,
        model = model,
        runConfig = runConfig,
        generationConfig = generationConfig,
        documentTracker = documentTracker,
        rootSessionStorage = storage,
        sessionStorage = storage,
        eventDispatcher = eventDispatcher,
        agentEnvironment = agentEnvironment,
        userRequestHandler = userRequestHandler,
        currentTrajectory = currentTrajectory,
        blobFactory = blobFactory,
        clock = clock,
      )
    }
  }
}
