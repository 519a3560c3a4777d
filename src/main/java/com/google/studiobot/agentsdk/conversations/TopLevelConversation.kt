/*
 * Runs one agent conversation from start to finish. It keeps the trajectory of steps, derives
 * public metadata and state flows from several internal flows, runs user queries on a coroutine,
 * queues messages that arrive mid-run as steering messages, and writes everything to disk. A query
 * enters through submitUserQuery, which takes conversationStateMutex and then either queues the
 * text or marks the conversation RUNNING and launches executeQuery; executeQuery runs the agent
 * executor and then keeps draining steering messages until none are left. Auto-save collects the
 * debounced state flow into saveConversation, which appends finished steps to steps.jsonl,
 * rewrites unfinished ones in in_progress_steps.json and swaps metadata.json in by a move. The
 * companion reads those files back, upgrades the older single steps.json layout, and builds a
 * conversation from the result; shutdown cancels auto-save before its final save so the two never
 * write at the same time.
 */
package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.agents.asData
import com.google.studiobot.agentsdk.harness.AgentExecutor
import com.google.studiobot.agentsdk.harness.TrajectoryUpdater
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.BasicContextStepImpl
import com.google.studiobot.agentsdk.trajectory.CompressionStep
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.IdeContextStepImpl
import com.google.studiobot.agentsdk.trajectory.ImmutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ImmutableTrajectory
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.SelectablePersistenceStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSerializer
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSnapshotter
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryAction
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.agentsdk.trajectory.usage
import com.google.studiobot.agentsdk.utils.catchAndLog
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.AbstractBlobFactory
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.harness.HarnessException
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * A top level conversation holds the whole state of a conversation: its trajectory, metadata,
 * pending user requests and queued steering messages.
 */
class TopLevelConversation(
  agentConfiguration: AgentConfiguration,
  initialState: ConversationState?,
  override val project: Project,
  internal val environment: AgentEnvironment,
  scope: CoroutineScope,
  private val detached: Boolean = false,
  clock: Clock = Clock.System,
  private val disableTitleComputation: Boolean = false,
  internal val initialSavedImmutableStepCount: Int = 0,
) : BaseConversationImpl(agentConfiguration, initialState, clock), DetachedConversation {

  /**
   * Number of leading final steps already written to steps.jsonl. saveConversation appends only
   * steps past this index, and it rewrites the whole file when the new count drops below it. A
   * loaded conversation starts from the count its loader reported.
   */
  private var savedImmutableStepCount: Int = initialSavedImmutableStepCount
  /**
   * The trajectory's destructive modification count at the last full save. When the live count is
   * higher, the next save rewrites steps.jsonl instead of appending, because earlier lines may no
   * longer match the steps.
   */
  private var savedDestructiveModificationCount: Int = 0
  /**
   * Serializes saveConversation calls from the auto-save collector, shutdown and exports, so the
   * append-or-rewrite decision and the two counters above are read and updated by one save at a
   * time.
   */
  private val saveLock = Mutex()

  private val LOG = Logger.getInstance(TopLevelConversation::class.java)
  /**
   * The live step list shared with the agent executor; its publishedTrajectory and lastAction
   * flows feed the state and metadata flows.
   */
  val trajectory: DefaultTrajectory
  /**
   * Stores blobs in the "blobs" folder of this conversation's storage directory; save copies that
   * folder when exporting.
   */
  private val blobFactory: BlobFactory

  // A lock to access state reliably. This should be held while checking `queryJob` or
  // `conversationStatus`.
  private val conversationStateMutex = Mutex()
  /**
   * Job of the query that is running now, or null. It is set and cleared under
   * conversationStateMutex, and exitRunningStateLocked compares against it so that cleanup from an
   * older query cannot clear a newer one.
   */
  @Volatile private var queryJob: Job? = null

  /**
   * Null until a title is computed. A TrajectoryCleared event resets it to null, which lets
   * maybeComputeTitle run again on the next query.
   */
  private val title: MutableStateFlow<String?>
  private val creationTime: Long
  /**
   * Epoch milliseconds of the last query that started a run; queries that are only queued do not
   * change it. 0 means no query has run.
   */
  private val lastUserQueryTime: MutableStateFlow<Long>
  /**
   * Internal status; the values used here are READY, RUNNING and CLOSED. computeConversationStatus
   * combines it with pending user requests to give the public status. Nothing in this class moves
   * it out of CLOSED.
   */
  @VisibleForTesting
  internal val conversationStatus: MutableStateFlow<InternalConversationStatus>
  /**
   * Ensures at most one title request runs at a time: maybeComputeTitle sets it with compareAndSet
   * and the launched coroutine clears it in finally.
   */
  private val isTitleComputing = AtomicBoolean(false)

  /**
   * User queries that arrive while a query runs. They are drained by the loop in executeQuery and
   * by the executor's TrajectoryUpdater, and they are dropped whenever the conversation leaves the
   * running state.
   */
  @VisibleForTesting
  internal val steeringMessages: MutableStateFlow<List<UserQueryStep>>
  /**
   * Holds pending user requests by key; a non-empty map turns the public status into
   * WAITING_FOR_USER, and cancellation of a query clears it.
   */
  @VisibleForTesting
  internal val requestHandler = UserRequestHandlerImpl()
  /**
   * Child scope owned by this conversation; stateIn sharing, query jobs and title computation run
   * in it, and shutdown cancels it.
   */
  private val scope: CoroutineScope

  /**
   * Fans each event out to every listener. Each call is wrapped in catchAndLog, so a listener that
   * throws does not stop delivery to the rest.
   */
  private val eventDispatcher: SafeEventDispatcher<ConversationEvent>
  /**
   * Null for detached conversations, which are never auto-saved.
   */
  private val autoSaveJob: Job?
  private val _modelId: MutableStateFlow<ModelId?>

  /**
   * Public metadata derived from the internal flows; it is recomputed whenever any input changes.
   */
  override val metadata: StateFlow<ConversationMetadata>
  override val state: StateFlow<ConversationState>
  /**
   * Copy-on-write list, so a listener can be added or removed while an event is being delivered;
   * each delivery iterates a snapshot.
   */
  internal val listeners = CopyOnWriteArrayList<ConversationListener>()
  /**
   * True from SlashCommandStarted through SlashCommandFinished; dispatch tags every event in that
   * window as coming from a slash command.
   */
  private var processingSlashCommand: Boolean = false

  /**
   * Order matters here: this.scope must exist before the stateIn calls, and the trajectory must
   * exist before the blob factory, because the storage path is built from id, which reads
   * trajectory.id.
   */
  init {
    // Create a child scope that inherits from the passed-in scope but owns its lifecycle.
    this.scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    // Restores the saved steps or starts an empty trajectory, and routes trajectory events through
    // dispatch.
    this.trajectory = createTrajectory(initialState)
    // Needs trajectory to be set first, because computeStorageLocation resolves the directory by
    // id.
    blobFactory = DefaultBlobFactory(computeStorageLocation().resolve("blobs"))

    // Title
    title = MutableStateFlow(initialState?.metadata?.title)

    // Timestamps
    creationTime = initialState?.metadata?.timestamps?.creationTime
      ?: clock.now().toEpochMilliseconds()
    // 0 means the restored conversation never ran a query, or there is no saved state.
    lastUserQueryTime = MutableStateFlow(initialState?.metadata?.timestamps?.lastUserQueryTime ?: 0L)

    // Status
    conversationStatus = MutableStateFlow(
      initialState?.metadata?.status?.toInternal() ?: InternalConversationStatus.READY
    )

    // Steering messages saved with a previous state are restored, so a later run can still pick
    // them up.
    steeringMessages = MutableStateFlow(initialState?.steerMessages ?: emptyList())
    eventDispatcher = SafeEventDispatcher { event ->
      listeners.forEach {
        catchAndLog { it.onEvent(event) }
      }
    }

    // Set from the model configuration by configureWith; it feeds the modelId field of the
    // metadata.
    _modelId = MutableStateFlow(initialState?.metadata?.modelId)

    // Wrap internal state flows into public value objects.
    metadata = combine(
        title,
        conversationStatus,
        lastUserQueryTime,
        trajectory.lastAction,
        requestHandler.requests,
        _modelId,
      ) { values ->
        buildMetadataState(
          values[0] as String?,
          values[1] as InternalConversationStatus,
          values[2] as Long,
          values[3] as TrajectoryAction,
          values[4] as Map<UserRequestKey, UserRequest<*>>,
          values[5] as ModelId?,
        )
      }
      .stateIn(
        scope = this.scope,
        started = SharingStarted.Eagerly,
        initialValue = initialState?.metadata ?: buildMetadataState(
          title.value,
          conversationStatus.value,
          lastUserQueryTime.value,
          trajectory.lastAction.value,
          requestHandler.requests.value,
          _modelId.value,
        )
      )

    // Both flows are shared Eagerly in this.scope, so .value stays current without any collector;
    // their starting values come from initialState when one is given. metadata uses the array form
    // of combine because it has six inputs, so each value is cast by its position in the listed
    // order.
    state = combine(
        metadata,
        trajectory.publishedTrajectory,
        requestHandler.requests,
        steeringMessages,
      ) { m, traj, reqs, steers ->
        buildState(m, traj, reqs, steers)
      }
      .stateIn(
        scope = this.scope,
        started = SharingStarted.Eagerly,
        initialValue = initialState ?: buildState(
          metadata.value,
          trajectory.publishedTrajectory.value,
          requestHandler.requests.value,
          steeringMessages.value
        )
      )

    // Start auto-save for non-detached instances
    autoSaveJob = if (!detached) {
      // In this init block, scope is the constructor parameter, which shadows the property, so
      // this job belongs to the caller's scope and scope.cancel() does not end it; shutdown
      // therefore cancels and joins it explicitly before the final save.
      scope.launch {
        // Debouncing for 1000 ms turns a burst of changes into one save of the latest state. catch
        // only logs failures from upstream and ends the collection; saveConversation handles its
        // own write errors.
        state
          .debounce(1000.milliseconds)
          .catch { e -> Logger.getInstance(TopLevelConversation::class.java).warn("Failed to auto-save conversation", e) }
          .collect { saveConversation(it) }
      }
    } else null
  }

  override fun getAgentEnvironment(): AgentEnvironment = environment

  override fun getTrajectory(): MutableTrajectory = trajectory

  override suspend fun getBlobFactory(): BlobFactory = blobFactory

  /**
   * The trajectory id doubles as the conversation id and as the name of the storage directory.
   */
  override val id: String
    get() = trajectory.id

  override fun isSubAgent(): Boolean = false

  /**
   * Create the trajectory from an optional initial state.
   */
  private fun createTrajectory(initialState: ConversationState?): DefaultTrajectory {
    // Tools from every provider are gathered so that tool call payloads can be snapshotted when
    // steps are added.
    val allTools = getAllToolSets(environment.toolsProviders, project)
    val payloadSnapshotter = ToolCallPayloadSnapshotter(allTools)
    // A restored trajectory keeps its id, its last modification time and its steps; a new one gets
    // a random UUID as its id.
    val trajectory = if (initialState != null) {
      DefaultTrajectory(
        initialState.trajectory.id,
        payloadSnapshotter,
        clock,
        initialState.metadata.timestamps.lastModificationTime,
        initialState.trajectory.steps
      )
    } else {
      DefaultTrajectory(UUID.randomUUID().toString(), payloadSnapshotter, clock)
    }
    // Trajectory events go through dispatch, so they receive the conversation id and slash-command
    // tagging like every other event.
    trajectory.eventDispatcher = { dispatch(it) }
    return trajectory
  }

  /**
   * Stops the current query execution by cancelling the query job.
   */
  override suspend fun stop() {
    // The job is read and the running state is left in one locked section, but the job is
    // cancelled after the lock is released. The job's finally block takes the same mutex, which is
    // not reentrant, so joining while holding it would wait forever.
    val jobToCancel = conversationStateMutex.withLock {
      val job = queryJob
      exitRunningStateLocked()
      job
    }

    // Null when nothing is running. Otherwise this returns only after the query's finally block
    // has finished.
    jobToCancel?.cancelAndJoin()
  }

  /**
   * Must be called while holding [conversationStateMutex].
   */
  private fun exitRunningStateLocked(job: Job? = null) {
    // isLocked only shows that some coroutine holds the mutex; it cannot tell whether the caller
    // does.
    check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }
    // The query's own finally passes its Job. A late finally from an older query then leaves a
    // newer query's state untouched. stop() passes null and always clears it.
    if (job != null && queryJob != job) {
      return
    }
    // Dropping queryJob here is what lets the next submitUserQuery launch a fresh run instead of
    // queueing.
    queryJob = null
    // Only RUNNING becomes READY; a CLOSED status set by shutdown is kept.
    conversationStatus.update { current ->
      when (current) {
        InternalConversationStatus.RUNNING -> InternalConversationStatus.READY
        else -> current
      }
    }
    // Messages still queued when the run ends are discarded, whether the run ended normally or
    // through stop().
    steeringMessages.value = emptyList()
  }

  override suspend fun close() {
    // Detached conversations are closed without a save.
    shutdown(save = !detached)
  }

  /**
   * Shuts down the conversation, optionally saving its state.
   */
  internal suspend fun shutdown(save: Boolean) {
    // The check and the set happen under one lock, so if several coroutines call shutdown, only
    // the first goes on to clean up. Marking CLOSED first also makes submitUserQuery reject new
    // queries from this point.
    val shouldClose = conversationStateMutex.withLock {
      val current = conversationStatus.value
      if (current == InternalConversationStatus.CLOSED) {
        true
      } else {
        conversationStatus.value = InternalConversationStatus.CLOSED
        false
      }
    }

    if (shouldClose) {
      // Already closed
      return
    }

    // NonCancellable lets the cleanup, including the final save, finish even when the caller is
    // being cancelled.
    withContext(NonCancellable) {

      // Stop the auto-save job first to prevent any concurrent writes during shutdown.
      autoSaveJob?.cancelAndJoin()

      // Stop any ongoing query.
      stop()

      if (save) {
        // saveConversation writes nothing when the trajectory has no steps.
        saveConversation(state.value)
      }
      // The dispatcher is shut down before the scope is cancelled. Cancelling the scope stops the
      // stateIn sharing, so metadata and state keep their last values.
      eventDispatcher.shutdown()
      scope.cancel()
    }
  }

  override fun addListener(listener: ConversationListener) {
    listeners.add(listener)
  }

  override fun removeListener(listener: ConversationListener) {
    listeners.remove(listener)
  }

  /**
   * Events are tagged and stamped with the conversation id before they reach the listeners.
   */
  override fun dispatch(event: ConversationEvent) {
    if (event is ConversationEvent.SlashCommandStarted) {
      // The flag is set before tagging, so SlashCommandStarted is tagged itself. It is cleared
      // only after tagging, so SlashCommandFinished is tagged too; events after it are not.
      processingSlashCommand = true
    }

    if (event is ConversationEvent.TrajectoryCleared) {
      // Clearing the title means the next query has a null title, which is one of the conditions
      // for maybeComputeTitle to compute it again.
      title.value = null
    }

    var finalEvent = if (processingSlashCommand) event.fromSlashCommand() else event
    finalEvent = finalEvent.withConversationId(id)

    if (event is ConversationEvent.SlashCommandFinished) {
      processingSlashCommand = false
    }

    eventDispatcher.dispatch(finalEvent)
  }

  // Chat configuration set by [configureWith].
  private var model: ModelApi? = null
  private var runConfig: RunConfig? = null
  private var generationConfig: GenerationConfig? = null

  override suspend fun configureWith(model: ModelApi, runConfig: RunConfig, generationConfig: GenerationConfig) {
    // Read without the state mutex: a conversation already closed is rejected, while one closing
    // at the same moment may still be configured.
    if (conversationStatus.value == InternalConversationStatus.CLOSED) {
      throw IllegalStateException("Conversation is closed and cannot receive new requests")
    }

    this.model = model
    this.runConfig = runConfig
    this.generationConfig = generationConfig
    // Publishing the model id updates the metadata flow.
    this._modelId.value = ModelId.getId(model.config)
  }

  override suspend fun processLastUserQuery(query: String, stepIndex: Int?) {
    // Checked before the rollback, so a conversation that cannot send keeps its last turn.
    checkNotNull(model) { "Call configureWith() before processing the last user query" }
    super.processLastUserQuery(query, stepIndex)
  }

  /**
   * Submits a user query to the conversation.
   * Executes the agent loop in a separate coroutine; while a query is running, new queries are queued.
   */
  override suspend fun submitUserQuery(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
  ) {
    // The configuration is checked before the state lock is taken, so a missing configuration is
    // reported even for a closed conversation.
    val model = this.model
      ?: throw IllegalStateException("Model is null in submitUserQuery - Call configureWith() before submitting a user query")
    val runConfig = this.runConfig
      ?: throw IllegalStateException("runConfig is null in submitUserQuery - Call configureWith() before submitting a user query")
    val generationConfig = this.generationConfig
      ?: throw IllegalStateException("generationConfig is null in submitUserQuery - Call configureWith() before submitting a user query")

    // Deciding whether to queue or to start a run under the mutex keeps this in step with the
    // drain loop and with exitRunningStateLocked.
    conversationStateMutex.withLock {
      val currentStatus = conversationStatus.value
      if (currentStatus == InternalConversationStatus.CLOSED) {
        throw IllegalStateException("Conversation is closed and cannot receive new requests")
      }
      if (currentStatus == InternalConversationStatus.RUNNING) {
        // A running conversation takes the text as a steering message for the current run.
        queueMessageLocked(text, blobs, payloads)
        return
      }

      // Only a query that starts a run updates the timestamp.
      lastUserQueryTime.value = clock.now().toEpochMilliseconds()
      conversationStatus.value = InternalConversationStatus.RUNNING

      // Launch the query in a separate coroutine to unblock the caller
      queryJob = scope.launch {
        try {
          executeQuery(text, blobs, payloads, model, runConfig, generationConfig)
        } finally {
          conversationStateMutex.withLock {
            // Passing this job means the cleanup is skipped when the drain loop has already left
            // the running state and a newer query may own queryJob; in that case queryJob is null
            // or another job, which differs from this one.
            exitRunningStateLocked(this.coroutineContext[Job])
          }
        }
      }
    }
  }

  /**
   * Executes the query steps within the scope of the queryJob.
   */
  private suspend fun executeQuery(
    query: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    model: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ) {
    // Recorded so the UserQueryFinished event can report what ended the query; it stays null on
    // success.
    var exception: Throwable? = null
    try {
      dispatch(ConversationEvent.UserQueryStarted(trajectory.id))
      initialize()
      val context = getContext(model, runConfig, generationConfig)

      if (agentConfiguration.enablePlanningMode) {
      }
      val steerMessageUpdater = createSteerMessageUpdater()
      // The executor receives the steer message updater, so it can pull queued messages into the
      // trajectory while it is running.
      val agentExecutor = AgentExecutor(trajectory, context, toolCallProcessor, steerMessageUpdater)
      // When handle returns true, the query is not given to the agent executor; the steering loop
      // below still runs afterwards.
      if (!SlashCommandsInterpreter.handle(query, trajectory, context, toolCallProcessor, environment)) {

        // The title is computed from the first user query of the trajectory, if there is one.
        val firstQueryText = trajectory.steps.filterIsInstance<UserQueryStep>().firstOrNull()?.text ?: query
        maybeComputeTitle(model, runConfig, generationConfig, firstQueryText)

        // IDE context is added before the time and the query, and only when it changed since the
        // last context step.
        trajectory.addSteps(updateIdeContext())

        insertCurrentTime()
        if (agentConfiguration.enablePlanningMode) {
          addPlanningModeReminder(trajectory)
        }
        agentExecutor.submitUserQuery(query, blobs, payloads)
      }

      // If there are pending messages, run the executor again
      while (true) {
        val messagesToProcess = conversationStateMutex.withLock {
          if (steeringMessages.value.isEmpty()) {
            exitRunningStateLocked()
            return@withLock null
          }
          // Takes the whole batch and leaves the flow empty, so each message is added exactly
          // once.
          return@withLock steeringMessages.getAndClear()
        } ?: break

        // Queued messages become steps first, and then the executor continues from the updated
        // trajectory.
        trajectory.addSteps(messagesToProcess)
        if (agentConfiguration.enablePlanningMode) {
          addPlanningModeReminder(trajectory)
        }
        agentExecutor.run()
      }
    }
    catch (e: CancellationException) {
      // On cancellation pending user requests are dropped, and the exception is rethrown so that
      // the job completes as cancelled.
      exception = e
      // Clean state on cancellation.
      requestHandler.clear()
      throw e
    }
    catch (e: HarnessException) {
      // Harness errors end the query with an error log step that includes the exception message,
      // and they are not rethrown.
      exception = e
      LOG.warn("Conversation ended due to an internal error:", e)
      trajectory.addStep(UserLogStepImpl(
        trajectory.newStepId(),
        "An internal error has occurred: %s\nPlease file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)".format(e.message),
        Severity.ERROR
      ))
    }
    catch (e: Throwable) {
      exception = e
      LOG.warn("Conversation ended due to an internal error:", e)
      // Outside production, unexpected errors are rethrown after logging; in production they
      // become a generic error log step instead.
      if (!environment.isProduction) {
        throw e
      }
      trajectory.addStep(UserLogStepImpl(
        trajectory.newStepId(),
        "An internal error has occurred, please file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)",
        Severity.ERROR
      ))
    }
    finally {
      // The finished event is sent on every exit path, including cancellation and the rethrows
      // above.
      dispatch(ConversationEvent.UserQueryFinished(trajectory.id, exception))
    }
  }

  /**
   * Appends a context step with planning-mode instructions; executeQuery calls it before each
   * executor run when planning mode is on.
   */
  private fun addPlanningModeReminder(trajectory: MutableTrajectory) {
    trajectory.addStep(
      BasicContextStepImpl(
        trajectory.newStepId(),
        """
        You're in planning mode. Exercise judgement on whether the user's last request warrants a plan and take action accordingly.
        Examples of requests requiring a new plan:
        - The user asks for a completely different change.
        - The user asks for a new major iteration on top of the previous one.
        Examples of requests **not** requiring a new plan:
        - The user asks for small tweaks on the previous, already executed plan.
        - The user asks for Version Control System help.
        If the user's request warrants a plan then follow this workflow:
        1. Research first before taking actions. Do not use your code editing tools or run modifying commands during this time.
        2. Create or update the implementation_plan.artifact.md artifact. Stop calling tools and allow the user to review the plan and provide feedback or approval.
        3. After receiving approval, begin execution. Create and update the task artifact as you work.
        4. Verify any work that you have done.
        5. Create a walkthrough artifact to present your work to the user. When writing artifacts, make sure to follow the artifact formatting guidelines and use github alerts to highlight critical sections.

        If the user's request does NOT warrant a plan then continue your work WITHOUT making a plan or requesting user feedback.
        """.trimIndent(),
        true
      )
    )
  }

  /**
   * Called by the executor between its steps; it hands over any queued messages and empties the
   * queue under the same mutex that guards the running state.
   */
  private fun createSteerMessageUpdater(): TrajectoryUpdater {
    return TrajectoryUpdater {
      conversationStateMutex.withLock {
        steeringMessages.getAndClear()
      }
    }
  }

  /**
   * Computes a title only when title computation is enabled and the conversation is not detached,
   * and only when the trajectory has no user query yet or the title is null. For example, on a
   * first query no UserQueryStep exists yet, so it runs; on a later query with a title set, it
   * returns at once.
   */
  private fun maybeComputeTitle(model: ModelApi, runConfig: RunConfig, generationConfig: GenerationConfig,
                                query: String = "") {
    val hasUserQuery = trajectory.steps.any { it is UserQueryStep }
    if (!disableTitleComputation && !detached
        && (!hasUserQuery || (title.value == null))) {
      // Only one title computation may run at a time.
      if (!isTitleComputing.compareAndSet(false, true)) {
        return
      }
      // Launched in this.scope, so shutdown cancels a title request that is still pending.
      scope.launch {
        try {
          // The trajectory is read again when the coroutine runs, so the first recorded query wins
          // over the text passed in.
          val firstQuery = trajectory.steps.filterIsInstance<UserQueryStep>().firstOrNull()
          val rawQuery = firstQuery?.text ?: query
          // A blank query skips the model call; finally still clears the flag.
          if (rawQuery.isBlank()) return@launch

          // A one-shot model request with a system prompt; a null answer leaves the title
          // unchanged.
          val queryModel = SimpleModelHandler(model, runConfig, generationConfig)
          val newTitle = queryModel.queryModel(
            rawQuery, """
                        You are an agent tasked with summarizing a user query. You need to summarize it so that it can show up in an agent tool as a short sentence of 5 to 10 words maximum. Distill the essence of the query and create such a sentence.
                        There is no need to include information about the current project as the usage scope of the summary is tied to the project itself.
                        
                        You are a **ONE-SHOT** agent. Your one an only response **MUST** be the sentence. The query to summarize is:
                        
                    """.trimIndent()
          )
          if (newTitle != null) {
            title.value = newTitle
          }
        }
        catch (e: CancellationException) {
          // Co-routine was cancelled, nothing more to do.
          throw e
        }
        catch (e: Throwable) {
          Logger.getInstance(CoroutineScope::class.java).warn("Failed to compute title for conversation", e)
        }
        finally {
          // Always cleared, so a failed or cancelled attempt does not block the next one.
          isTitleComputing.set(false)
        }
      }
    }
  }

  /**
   * Queues a message to be handled by the current (or the next) execution loop.
   * The caller must hold the [conversationStateMutex].
   */
  private fun queueMessageLocked(
    text: String, blobs: List<Blob> = emptyList(), payloads: List<UserQueryStep.UserQueryPayload> = emptyList()) {
    // Locally handled slash commands are not queued; each one adds an error log step instead.
    check(conversationStateMutex.isLocked) { "Must hold conversationStateMutex" }
    // Local slash commands are ignored while another query is executing.
    if (SlashCommandProvider.isLocallyHandledSlashCommand(text)) {
      trajectory.addStep(UserLogStepImpl(
        trajectory.newStepId(),
        "Slash commands cannot be queued and are ignored while another query is running.\nCommand was: '$text'",
        Severity.ERROR
      ))
      return
    }
    // The step id is taken from the trajectory when the message is queued, not when the step is
    // added.
    val step = UserQueryStepImpl(trajectory.newStepId(), text, blobs = blobs, payloads = payloads)
    steeringMessages.update { it + step }
  }

  /**
   * Builds at most one IDE context step that holds only what changed since the last such step in
   * the trajectory.
   */
  private fun updateIdeContext(): List<Step> {
    // Without a connector for the project there is no context to add.
    val connector = IdeContextConnector.getInstance(project) ?: return emptyList()

    val lastIdeContextStep = trajectory.steps.lastOrNull { it is IdeContextStepImpl } as? IdeContextStepImpl
    // With no earlier context step, history starts from -1, the transient index from 0 and the
    // active file list is empty.
    val lastHistoryId = lastIdeContextStep?.lastHistoryId ?: -1L
    val lastTransientId = lastIdeContextStep?.lastTransientIndex ?: 0L
    val lastActivePaths = lastIdeContextStep?.activeFilePaths ?: emptyList()

    // Requests the IDE history after those markers, passing the paths whose checksums the document
    // tracker holds.
    val response = connector.getHistory(id, lastHistoryId, lastTransientId, documentTracker.allChecksums.keys)
    val activePaths = response.activeFiles.map { it.path }
    // List equality also depends on order, so the same files in a different order count as a
    // change.
    val activeFilesChanged = activePaths != lastActivePaths

    // Exit early if nothing has changed.
    if (response.historyEvents.isEmpty()
        && !activeFilesChanged
        && response.latestChangeSetId == lastHistoryId
        && response.latestTransientIndex == lastTransientId) {
      return emptyList()
    }

    val contextContent = buildString {
      // The active document line appears only when the file list changed.
      if (activeFilesChanged) {
        appendLine("Active document: ${activePaths.joinToString(", ")}")
      }
      if (response.historyEvents.isNotEmpty()) {
        append(response.historyEvents)
      }
    }

    // The new step stores the latest markers and files, so the next call continues from them.
    return listOf(IdeContextStepImpl(
      trajectory.newStepId(),
      contextContent,
      response.latestChangeSetId,
      response.latestTransientIndex,
      activePaths
    ))
  }

  private fun getContext(model: ModelApi, runConfig: RunConfig, generationConfig: GenerationConfig): InvocationContext {
    // Permissions granted in advance by the agent configuration are layered over the project's
    // settings; a null result from withPermissions keeps the base settings.
    val preGrantedPermissions = agentConfiguration.asData().preGrantedPermissions

    val baseSettings = PermissionSettings.getPermissionSettings(project)
    val permissionSettings = preGrantedPermissions?.let {
      baseSettings.withPermissions(it, emptyList()) ?: baseSettings
    } ?: baseSettings


    // The conversation id and the trajectory id passed here are the same value.
    val invocationContext = InvocationContextImpl.create(
      project,
      conversationId = id,
      trajectoryId = this.id,
      model = model,
      scope = scope,
      permissionSettings = permissionSettings,
      runConfig = runConfig,
      generationConfig = generationConfig,
      documentTracker = documentTracker,
      eventDispatcher = ::dispatch,
      agentEnvironment = environment,
      userRequestHandler = requestHandler,
      currentTrajectory = trajectory,
      blobFactory = blobFactory,
      clock = clock)
    return invocationContext
  }

  // Used for tests only, because the default implementation saves to the conversation
  // directory
  @VisibleForTesting
  internal suspend fun saveConversationForTest(state: ConversationState) {
    saveConversation(state)
  }

  /**
   * saveConversation throws for a custom directory unless the conversation is detached; after the
   * save, blob files are copied with their relative paths kept and existing targets replaced.
   */
  override suspend fun save(directory: Path) {
    saveConversation(state.value, directory)
    // Also copy the blobs to the exported directory, if there are any.
    withContext(Dispatchers.IO) {
      // Only an AbstractBlobFactory exposes its storage location; with any other factory, no blobs
      // are copied.
      val sourceBlobsDir = (blobFactory as? AbstractBlobFactory)?.storageLocation
      if (sourceBlobsDir != null && Files.exists(sourceBlobsDir)) {
        val targetBlobsDir = directory.resolve("blobs")

        // Avoid copying if the target is the same as the source
        if (sourceBlobsDir != targetBlobsDir) {
          if (!Files.exists(targetBlobsDir)) {
            Files.createDirectories(targetBlobsDir)
          }

          // use closes the walk stream, which holds open directory handles.
          Files.walk(sourceBlobsDir).use { stream ->
            stream.filter { !Files.isDirectory(it) }.forEach { sourceFile ->
              val relativePath = sourceBlobsDir.relativize(sourceFile)
              val targetFile = targetBlobsDir.resolve(relativePath)
              targetFile.parent?.let { Files.createDirectories(it) }
              Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING)
            }
          }
        }
      }
    }
  }

  /**
   * The storage directory is the conversation storage root joined with id.
   */
  private fun computeStorageLocation() : Path {
    return getConversationStorage(project, environment.conversationStoragePathProvider).resolve(id)
  }

  private suspend fun saveConversation(state: ConversationState, customDir: Path? = null) {
    // With no steps, nothing is written, not even metadata.json.
    if (state.trajectory.steps.isEmpty()) {
      // Bail out if the trajectory is still empty.
      return
    }

    // Exports to a chosen directory are only accepted for detached conversations.
    if (customDir != null && !detached) {
      throw IllegalArgumentException("customDir can only be provided for detached conversations")
    }

    saveLock.withLock {
      withContext(Dispatchers.IO) {
        try {
          val dir = customDir ?: computeStorageLocation()

          if (!Files.exists(dir)) {
            Files.createDirectories(dir)
          }

          val trajectory = state.trajectory as? ImmutableTrajectory
            ?: error("Internal error: trajectory is not an ImmutableTrajectory")

          // immutableCount is the number of leading steps in final state; those are the ones kept
          // in steps.jsonl.
          val preparedSteps = preparePersistableSteps(trajectory)
          val immutableCount = preparedSteps.getFirstImmutableStepCount()

          val stepsFile = dir.resolve("steps.jsonl")
          // A full rewrite is forced for an export, after a destructive change, when fewer leading
          // steps are final than were saved, or when steps.jsonl is missing. For example, saved 5
          // but the first unfinished step is now at index 3 gives 3 < 5, so the file is rewritten.
          val needsForcedFullSave = customDir != null
              || trajectory.destructiveModificationCount > savedDestructiveModificationCount
              || immutableCount < savedImmutableStepCount
              || !Files.exists(stepsFile)

          if (needsForcedFullSave) {
            // writeSteps computes the split again itself and returns the count it wrote.
            val immutableCount = writeSteps(dir, preparedSteps)
            // An export leaves the counters alone, so the next regular save still compares against
            // what is in the conversation's own directory.
            if (customDir == null) {
              // Don't update the tracking state if this is an export.
              savedImmutableStepCount = immutableCount
              savedDestructiveModificationCount = trajectory.destructiveModificationCount
            }
          }
          else {
            // For example, saved 4 and now 6 appends the steps at indices 4 and 5 as two new
            // lines.
            if (immutableCount > savedImmutableStepCount) {
              // Efficient append of the new immutable steps.
              val newSteps = preparedSteps.subList(savedImmutableStepCount, immutableCount)
              val newStepsJsonl = newSteps.toJsonl()
              Files.writeString(stepsFile, newStepsJsonl, StandardOpenOption.APPEND)
            }
            // The unfinished tail is rewritten on every save, because those steps can still
            // change.
            savedImmutableStepCount = immutableCount
            writeInProgressSteps(dir, preparedSteps.subList(immutableCount, preparedSteps.size))
          }

          // Writing to a .new file and then moving it means metadata.json is replaced as a whole
          // instead of being written in place.
          val tmpFile = dir.resolve("metadata.json.new")
          val preparedMetadata = prepareMetadata(state)
          tmpFile.writeText(json.encodeToString(preparedMetadata))
          val metadataFile = dir.resolve("metadata.json")
          tmpFile.moveAtomicallyTo(metadataFile)

          // The saved event is also sent after an export.
          dispatch(ConversationEvent.ConversationSaved(state.trajectory.id, state.metadata.status))
        }
        catch (e: Throwable) {
          // Cancellation propagates, and so does any failure of an export to a custom directory.
          // Other failures are only logged.
          if (e is CancellationException) throw e // Propagate cancellation
          if (customDir != null) throw e
          // Failed regular saves are logged and swallowed, so auto-save keeps running.
          Logger.getInstance(CoroutineScope::class.java).warn("Failed to save agent conversation", e)
        }
      }
    }
  }

  /**
   * Builds a [ConversationMetadata] from the current internal state.
   */
  private fun buildMetadataState(
    title: String?,
    internalStatus: InternalConversationStatus,
    lastUserQueryTime: Long,
    trajectoryState: TrajectoryAction,
    userRequests: Map<UserRequestKey, UserRequest<*>>,
    modelId: ModelId?,
  ): ConversationMetadata = ConversationMetadata(
    id = id,
    title = title,
    status = computeConversationStatus(internalStatus, userRequests),
    timestamps = ConversationTimestamps(
      creationTime = creationTime,
      lastUserQueryTime = lastUserQueryTime,
      lastModificationTime = trajectoryState.time,
    ),
    modelId = modelId,
    promptTokens = trajectory.steps.usage?.totalTokens ?: 0L,
    summarizedCount = trajectory.steps.count { it is CompressionStep },
  )

  /**
   * Builds a public-facing [ConversationState] from its constituent internal components.
   */
  @VisibleForTesting
  internal fun buildState(
    metadata: ConversationMetadata, 
    trajectory: ImmutableTrajectory, 
    userRequests: Map<UserRequestKey, UserRequest<*>>, 
    steerMessages: List<UserQueryStep> = emptyList()
  ): ConversationState = ConversationState(
    metadata = metadata,
    trajectory = trajectory,
    steerMessages = steerMessages,
    userRequests = userRequests,
  )

  /**
   * Stores a persistable copy of the metadata; the next id counter is taken from the live
   * trajectory, not from the state snapshot.
   */
  private fun prepareMetadata(state: ConversationState): PersistedMetadata {
    return PersistedMetadata(
      id = state.trajectory.id,
      agentConfiguration = agentConfiguration.asData(),
      title = state.metadata.title,
      trajectoryNextId = trajectory.nextIdCounter.get(),
      creationTime = state.metadata.timestamps.creationTime,
      lastUserQueryTime = state.metadata.timestamps.lastUserQueryTime,
      lastModificationTime = state.metadata.timestamps.lastModificationTime,
      modelId = state.metadata.modelId?.toPersistedModelId()
    )
  }

  /**
   * Gives the metadata and the whole step list as a single JSON array, which is the shape
   * persistImportedConversation decodes.
   */
  internal val exportMetadataAndSteps: Pair<String, String>
    get() {
      val currentState = state.value
      val preparedMetadata = prepareMetadata(currentState)
      val preparedSteps = preparePersistableSteps(currentState.trajectory)
      return Pair(
        json.encodeToString(preparedMetadata),
        json.encodeToString<List<PersistableStep>>(preparedSteps)
      )
    }


  /**
   * Keeps persistable steps, drops selectable steps that opted out of persistence, and lets the
   * payload serializer prepare the tool call payloads.
   */
  @VisibleForTesting
  internal fun preparePersistableSteps(trajectory: Trajectory): List<PersistableStep> {
    val persistableSteps = trajectory.steps
      .filterIsInstance<PersistableStep>()
      .filter { it !is SelectablePersistenceStep || it.includedInPersistence }
    val allTools = getAllToolSets(environment.toolsProviders, project)
    val snapshotter = ToolCallPayloadSerializer(allTools, agentConfiguration)
    return snapshotter.preparePersistableSteps(persistableSteps, json)
  }

  companion object {
    /**
     * ignoreUnknownKeys lets files with extra fields still decode; encodeDefaults writes fields
     * that hold default values.
     */
    val json = Json {
      ignoreUnknownKeys = true
      encodeDefaults = true
    }
    /**
     * Version 2 is the split layout of steps.jsonl plus in_progress_steps.json; lower versions are
     * read through loadV1.
     */
    const val CURRENT_PERSISTENCE_VERSION = 2

    /**
     * File reads are moved onto the IO dispatcher.
     */
    internal suspend fun readMetadata(directory: Path): PersistedMetadata = withContext(Dispatchers.IO) {
      readMetadataBlock(directory)
    }

    /**
     * Loads a conversation from disk for standalone use.
     */
    internal suspend fun load(
      directory: Path,
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock = Clock.System,
      persistedMetadata: PersistedMetadata? = null,
    ): TopLevelConversation = withContext(Dispatchers.IO) {
      // Passing metadata that was already read skips reading metadata.json a second time.
      loadBlock(persistedMetadata, directory, environment, project, scope, clock)
    }

    /**
     * Returns null when steps.json is missing, so the caller falls back to the version 2 files.
     * Otherwise it migrates the directory: it writes the version 2 step files, rewrites metadata
     * with version 2, and only then deletes steps.json.
     */
    internal fun loadV1(directory: Path, metadata: PersistedMetadata, payloadSerializer: ToolCallPayloadSerializer): LoadResult? {
      val stepsFile = directory.resolve("steps.json")
      if (!Files.exists(stepsFile)) {
        return null
      }

      val steps = decodeV1Steps(stepsFile, payloadSerializer)
      // The returned count tells the new conversation how many leading steps are already in
      // steps.jsonl.
      val savedImmutableStepCount = writeSteps(directory, steps)
      val v2Metadata = metadata.copy(version = 2)
      directory.resolve("metadata.json").writeText(json.encodeToString(v2Metadata))
      Files.deleteIfExists(stepsFile)
      return LoadResult(steps, savedImmutableStepCount)
    }

    /**
     * The loaded steps together with how many leading ones are already persisted in steps.jsonl.
     */
    data class LoadResult (val steps: List<PersistableStep>, val savedImmutableStepCount: Int)

    /**
     * Reads steps.jsonl one line at a time, skipping lines that fail to decode, then appends the
     * array from in_progress_steps.json.
     */
    internal fun loadV2(directory: Path, payloadSerializer: ToolCallPayloadSerializer): LoadResult {
      val immutableStepsFile = directory.resolve("steps.jsonl")
      val stepsFile = directory.resolve("in_progress_steps.json")
      val steps = ArrayList<PersistableStep>()
      var forceSavingStateReset = false
      var savedImmutableStepCount = 0

      if (Files.exists(immutableStepsFile)) {
        Files.lines(immutableStepsFile).use { stream ->
          stream.forEach { line ->
            if (line.isNotBlank()) {
              try {
                val step = json.decodeFromString<PersistableStep>(line)
                steps.add(step)
                // Counting only decoded lines keeps the count equal to the number of steps taken
                // from steps.jsonl.
                savedImmutableStepCount++
              }
              catch (e: Throwable) {
                Logger.getInstance(Companion::class.java).warn("Failed to decode persistable step from jsonl. Skipping.", e)
                // Mark that we need to rewrite the loaded steps so that the unparseable step is discarded and the count remains consistent with what we persist.
                forceSavingStateReset = true
              }
            }
          }
        }
      }

      if (Files.exists(stepsFile)) {
        val tailJson = stepsFile.readText()
        // A decode failure here is not caught, so it propagates out of loading.
        val tailSteps: List<PersistableStep> = json.decodeFromString<List<PersistableStep>>(tailJson)
        // No run is active while loading, so every unfinished step is finalized as interrupted; a
        // returned copy differs by identity from the original, which triggers a rewrite.
        steps.addAll(tailSteps.map { step ->
          finalizeIfNecessary(step, payloadSerializer).also { if (it !== step) forceSavingStateReset = true }
        })
      }

      if (forceSavingStateReset) {
        // V2 to V2 conversion step.
        savedImmutableStepCount = writeSteps(directory, steps)
      }
      return LoadResult(steps, savedImmutableStepCount)
    }

    /**
     * Reads a version 1 array; content that is not an array yields no steps.
     */
    private fun decodeV1Steps(stepsFile: Path, payloadSerializer: ToolCallPayloadSerializer): List<PersistableStep> {
      val stepsJson = stepsFile.readText()
      val stepsArray = json.parseToJsonElement(stepsJson) as? JsonArray ?: return emptyList()
      val baseDir = stepsFile.parent.resolve("blobs")

      val v1Steps = stepsArray.mapNotNull { element ->
        try {
          // We can deserialize directly to PersistableStep (V2) after pre-processing.
          val processedElement = preprocessLegacyBlobs(element, baseDir)
          // Blob bytes are moved out to files first, so the element can be decoded directly as a
          // version 2 step; a step that fails is logged and skipped.
          json.decodeFromJsonElement(PersistableStep.serializer(), processedElement)
        }
        catch (e: Throwable) {
          Logger.getInstance(Companion::class.java).warn("Failed to decode persistable step. Skipping ${stepsFile}", e)
          null
        }
      }
      // Unfinished steps are finalized by the version 1 rule, then each tool call's finalState is
      // recomputed from its status.
      return v1Steps.map { step ->
        // Fix old V1 conversations.
        val finalizedStep = finalizeIfNecessary(step, payloadSerializer, FINAL_STATE_LOGIC_V1)
        convertFromV1FinalStateToV2(finalizedStep)
      }
    }

    /**
     * Tool call steps that are not final by the given rule get status INTERRUPTED and finalState
     * true, and keep their response unless its status is undefined. Model response steps only get
     * status INTERRUPTED; other steps are returned unchanged.
     */
    internal fun finalizeIfNecessary(
      step: PersistableStep,
      payloadSerializer: ToolCallPayloadSerializer,
      finalStateLogic: (Step) -> Boolean = FINAL_STATE_LOGIC_V2,
    ): PersistableStep {
      return when (step) {
        is ImmutableToolCallStep -> {
          if (finalStateLogic(step)) {
            step
          } else {
            val finalizedResponse = validate(step.response)
            val finalStatus = StepStatus.INTERRUPTED
            step.copy(response = finalizedResponse, status = finalStatus, finalState = true)
          }
        }
        is ModelResponseStepImpl -> {
          if (finalStateLogic(step)) {
            step
          } else {
            step.copy(status = StepStatus.INTERRUPTED)
          }
        }
        else -> step
      }
    }

    /**
     * Writes immutable steps to steps.jsonl and the rest to in_progress_steps.json.
     * Returns the number of immutable steps written.
     */
    internal fun writeSteps(directory: Path, steps: List<PersistableStep>): Int {
      // Splits at the first unfinished step. For example, 7 steps with index 5 unfinished put 5
      // lines in steps.jsonl and 2 steps in in_progress_steps.json.
      val immutableStepCount = steps.getFirstImmutableStepCount()
      val immutableStepsFile = directory.resolve("steps.jsonl")
      val newImmutableStepsFile = directory.resolve("steps.jsonl.new")

      val immutableSteps = steps.subList(0, immutableStepCount)
      val newStepsJsonl = immutableSteps.toJsonl()
      // The whole file is written to a .new file and moved over the old one.
      newImmutableStepsFile.writeText(newStepsJsonl)
      newImmutableStepsFile.moveAtomicallyTo(immutableStepsFile)

      writeInProgressSteps(directory, steps.subList(immutableStepCount, steps.size))
      return immutableStepCount
    }

    /**
     * Always written, so a list with no unfinished steps leaves an empty JSON array rather than
     * stale steps.
     */
    private fun writeInProgressSteps(directory: Path, steps: List<PersistableStep>) {
      val stepsFile = directory.resolve("in_progress_steps.json")
      val newStepsFile = directory.resolve("in_progress_steps.json.new")
      newStepsFile.writeText(json.encodeToString<List<PersistableStep>>(steps))
      newStepsFile.moveAtomicallyTo(stepsFile)
    }

    /** Converts from V1 finalState contract to V2. */
    internal fun convertFromV1FinalStateToV2(step: PersistableStep): PersistableStep {
      // Sets a tool call's finalState from its status as judged by the version 1 rule.
      return when (step) {
        is ImmutableToolCallStep -> step.copy(finalState = FINAL_STATE_LOGIC_V1.invoke(step))
        else -> step
      }
    }

    /**
     * Runs the import on the IO dispatcher.
     */
    suspend fun persistImportedConversation(directory: Path, metadataJson: String, stepsJson: String, allTools: List<Tool<*>>, agentConfiguration: AgentConfiguration) {
      withContext(Dispatchers.IO) {
        persistImportedBlock(metadataJson, allTools, agentConfiguration, stepsJson, directory)
      }
    }

    /**
     * An object with a data array and a mimeType but no blobDataLocation has its bytes written to
     * a new randomly named file under baseDir, and gets the path of that file as blobDataLocation;
     * every other object or array is rebuilt with its children processed.
     */
    internal fun preprocessLegacyBlobs(element: JsonElement, baseDir: Path): JsonElement {
      return when (element) {
        is JsonObject -> {
          if (element.containsKey("data") && element.containsKey("mimeType") && !element.containsKey("blobDataLocation")) {
            val dataElement = element["data"]
            if (dataElement is JsonArray) {
              // It seems it's still stored as data, let's try to upgrade it.
              val bytes = dataElement.map { jsonElement -> jsonElement.jsonPrimitive.int.toByte() }.toByteArray()
              val id = UUID.randomUUID().toString()
              val blobPath = baseDir.resolve("$id.blob")
              Files.createDirectories(baseDir)
              Files.write(blobPath, bytes)
              val newElement = element.toMutableMap()
              newElement["blobDataLocation"] = JsonPrimitive(blobPath.toString())
              return JsonObject(newElement)
            }
          }
          // Children of an object that was already upgraded are not visited, because that branch
          // returns early.
          JsonObject(element.mapValues { (_, value) -> preprocessLegacyBlobs(value, baseDir) })
        }
        is JsonArray -> JsonArray(element.map { jsonElement -> preprocessLegacyBlobs(jsonElement, baseDir) })
        else -> element
      }
    }

    /**
     * Decodes metadata.json from the given directory; the caller chooses the thread.
     */
    private fun readMetadataBlock(directory: Path): PersistedMetadata =
      json.decodeFromString<PersistedMetadata>(directory.resolve(METADATA_JSON).readText())

    private fun loadBlock(
      persistedMetadata: PersistedMetadata?,
      directory: Path,
      environment: AgentEnvironment,
      project: Project,
      scope: CoroutineScope,
      clock: Clock,
    ): TopLevelConversation {
      // Metadata passed in by the caller is used as is; otherwise it is read from disk.
      val metadata = persistedMetadata ?: readMetadataBlock(directory)
      val agentConfiguration = AgentConfigurations.fromData(metadata.agentConfiguration)
      val allTools = getAllToolSets(environment.toolsProviders, project)
      val payloadSerializer = ToolCallPayloadSerializer(allTools, agentConfiguration)
      // Version 1 keeps its steps in steps.json; without that file the version 2 files are read.
      val loaded =
        (if (metadata.version < CURRENT_PERSISTENCE_VERSION) {
          loadV1(directory, metadata, payloadSerializer)
        } else null) ?: loadV2(directory, payloadSerializer)
      // A loaded conversation always starts READY with no pending user requests, and tool payloads
      // are inflated back into the steps.
      val state = ConversationState(
        metadata = ConversationMetadata(
          id = metadata.id,
          title = metadata.title,
          status = ConversationStatus.READY,
          timestamps = ConversationTimestamps(
            creationTime = metadata.creationTime,
            lastUserQueryTime = metadata.lastUserQueryTime,
            lastModificationTime = metadata.lastModificationTime,
          ),
          modelId = metadata.modelId?.toModelId(),
        ),
        trajectory = ImmutableTrajectory(
          metadata.id, payloadSerializer.inflatePayloadsInDeserializedSteps(loaded.steps, json)
        ),
        userRequests = emptyMap(),
      )
      // Built as non-detached, so auto-save starts; the persisted count lets the first save append
      // instead of rewriting.
      return TopLevelConversation(
        agentConfiguration,
        state,
        project,
        environment,
        scope,
        clock = clock,
        initialSavedImmutableStepCount = loaded.savedImmutableStepCount,
      )
    }

    /** Writes an imported conversation in the version 2 layout, finishing unfinished steps. */
    private fun persistImportedBlock(
      metadataJson: String,
      allTools: List<Tool<*>>,
      agentConfiguration: AgentConfiguration,
      stepsJson: String,
      directory: Path,
    ) {
      // Steps are finalized by the version 2 rule, and the metadata is stored with the current
      // version.
      val metadata = json.decodeFromString<PersistedMetadata>(metadataJson)
      val payloadSerializer = ToolCallPayloadSerializer(allTools, agentConfiguration)
      val steps = json.decodeFromString<List<PersistableStep>>(stepsJson)
        .map { finalizeIfNecessary(it, payloadSerializer) }
      // Directories are created before any file is written; the step files go in before
      // metadata.json.
      Files.createDirectories(directory)
      writeSteps(directory, steps)
      directory.resolve(METADATA_JSON)
        .writeText(json.encodeToString(metadata.copy(version = CURRENT_PERSISTENCE_VERSION)))
    }

    /**
     * A response with a defined status is kept; an undefined status is replaced by an interruption
     * error.
     */
    private fun validate(response: Response) =
      if (response.executionStatus != ToolExecutionStatus.UNDEFINED_STATUS)
        response
      else
        Response.error("Tool Call was interrupted. Result not available", ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED)

  }
}

/**
 * File names of the on-disk layout: metadata, final steps one JSON per line, unfinished steps as
 * one array, and the version 1 single array.
 */
private val METADATA_JSON = "metadata.json"
private val IMMUTABLE_STEPS_JSONL = "steps.jsonl"
private val IN_PROGRESS_STEPS_JSON = "in_progress_steps.json"
private val STEP_LISTS_V1_JSON = "steps.json"

/**
 * Puts each step on its own line and ends with a newline, so a later append starts on a fresh
 * line. An empty list gives a single newline, which loadV2 skips as blank.
 */
private fun List<PersistableStep>.toJsonl(): String {
  return joinToString(separator = "\n", postfix = "\n") {
    TopLevelConversation.json.encodeToString(it)
  }
}

/**
 * Number of leading steps in final state. For example, [final, final, unfinished, final] gives 2,
 * and an all-final list gives its size.
 */
private fun List<PersistableStep>.getFirstImmutableStepCount(): Int {
  val index = indexOfFirst { !it.isFinalState() }
  return if (index == -1) {
    size
  } else {
    index
  }
}

/**
 * Precedence is CLOSED, then pending requests, then RUNNING, then READY. For example, RUNNING with
 * one pending request gives WAITING_FOR_USER.
 */
fun computeConversationStatus(
  internalStatus: InternalConversationStatus,
  userRequests: Map<UserRequestKey, UserRequest<*>>,
): ConversationStatus {
  return when {
    internalStatus == InternalConversationStatus.CLOSED -> ConversationStatus.CLOSED
    userRequests.isNotEmpty() -> ConversationStatus.WAITING_FOR_USER
    internalStatus == InternalConversationStatus.RUNNING -> ConversationStatus.RUNNING
    else -> ConversationStatus.READY
  }
}

/**
 * Maps a restored public status back to an internal one; the public waiting status comes from
 * pending requests and has no internal value.
 */
private fun ConversationStatus.toInternal() = when (this) {
  ConversationStatus.READY -> InternalConversationStatus.READY
  ConversationStatus.RUNNING -> InternalConversationStatus.RUNNING
  ConversationStatus.WAITING_FOR_USER ->
    // Fallback: treat as ready.
    InternalConversationStatus.READY
  ConversationStatus.CLOSED -> InternalConversationStatus.CLOSED
}

/**
 * A default id keeps only the provider class; a custom one also keeps the provider name and the
 * id.
 */
fun ModelId.toPersistedModelId(): PersistedModelId {
  return when (this) {
    is ModelId.Default -> PersistedModelId(providerClass = providerClass)
    is ModelId.Custom ->
      PersistedModelId(providerClass = providerClass, providerName = providerName, id = id)
  }
}

/**
 * A null id rebuilds a default id, otherwise a custom one, so a value made by toPersistedModelId
 * maps back to the same kind.
 */
fun PersistedModelId.toModelId(): ModelId {
  val id = id
  return if (id == null) {
    ModelId.Default(providerClass = providerClass)
  } else {
    ModelId.Custom(
      providerClass = providerClass,
      providerName = providerName,
      id = id,
    )
  }
}

/**
 * The when expression has no else branch, so it compiles only while every event type is listed;
 * each branch returns a copy with the flag set.
 */
private fun ConversationEvent.fromSlashCommand(): ConversationEvent {
  return when (val e = this) {
    is ConversationEvent.ModelInteractionFinished -> e.copy(fromSlashCommand = true)
    is ConversationEvent.ModelRequestFailed -> e.copy(fromSlashCommand = true)
    is ConversationEvent.ModelRequestStarted -> e.copy(fromSlashCommand = true)
    is ConversationEvent.ModelResponseReceived -> e.copy(fromSlashCommand = true)
    is ConversationEvent.SkillLoadingFinished -> e.copy(fromSlashCommand = true)
    is ConversationEvent.SkillLoadingStarted -> e.copy(fromSlashCommand = true)
    is ConversationEvent.SlashCommandFinished -> e.copy(fromSlashCommand = true)
    is ConversationEvent.SlashCommandInvoked -> e.copy(fromSlashCommand = true)
    is ConversationEvent.SlashCommandStarted -> e.copy(fromSlashCommand = true)
    is ConversationEvent.StepAdded -> e.copy(fromSlashCommand = true)
    is ConversationEvent.ToolCallFinished -> e.copy(fromSlashCommand = true)
    is ConversationEvent.ToolCallRemapped -> e.copy(fromSlashCommand = true)
    is ConversationEvent.ToolCallStarted -> e.copy(fromSlashCommand = true)
    is ConversationEvent.ToolCallStatusChanged -> e.copy(fromSlashCommand = true)
    is ConversationEvent.ToolLoadingFinished -> e.copy(fromSlashCommand = true)
    is ConversationEvent.ToolLoadingStarted -> e.copy(fromSlashCommand = true)
    is ConversationEvent.TrajectoryCleared -> e.copy(fromSlashCommand = true)
    is ConversationEvent.TrajectoryModified -> e.copy(fromSlashCommand = true)
    is ConversationEvent.TrajectoryUpdaterFinished -> e.copy(fromSlashCommand = true)
    is ConversationEvent.UserQueryFinished -> e.copy(fromSlashCommand = true)
    is ConversationEvent.UserQueryStarted -> e.copy(fromSlashCommand = true)
    is ConversationEvent.ConversationSaved -> e.copy(fromSlashCommand = true)
  }
}

/**
 * Move the file from the current path to [to], replacing an existing file if needed and
 * performing atomically if possible.
 */
private fun Path.moveAtomicallyTo(to: Path) {
  // Tries an atomic replace first, and falls back to a plain replacing move when the file system
  // cannot do an atomic one.
  try {
    Files.move(this, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  } catch (e: AtomicMoveNotSupportedException) {
    Files.move(this, to, StandardCopyOption.REPLACE_EXISTING)
  }
}

/**
 * Reading and clearing are two separate steps; both callers here hold conversationStateMutex
 * around the call.
 */
private fun <T> MutableStateFlow<List<T>>.getAndClear(): List<T> {
  val list = value
  value = emptyList()
  return list
}

// V1 decides finality from the step's status; V2 asks the step itself.
private val FINAL_STATE_LOGIC_V1: (Step) -> Boolean = { it.status.isFinalState }
private val FINAL_STATE_LOGIC_V2: (Step) -> Boolean = { it.isFinalState() }

/**
 * Format template with one %s slot for an exception message, followed by the bug report
 * instructions.
 */
internal const val INTERNAL_ERROR_WITH_MESSAGE =
  "An internal error has occurred: %s" +
    "\nPlease file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)"

/**
 * The same error text without a slot for the message.
 */
internal const val INTERNAL_ERROR =
  "An internal error has occurred, please file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)"
