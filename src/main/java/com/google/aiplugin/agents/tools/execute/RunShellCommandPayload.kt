/*
 * Represents one shell-command tool call, holding its arguments, its permission history and the
 * live state of its execution. Values that must survive serialization live in private vars, and
 * transient MutableStateFlows mirror them for observers. Each setter writes both copies so they
 * stay in step, and the init block re-seeds the flows from the stored values. An instance counts
 * as restored when it recorded a result before being saved and has no project attached.
 * copyWithNewPermission builds a successor that shares the running process and stop flag with the
 * original.
 */
package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.execute.v1.calculateExitCodeInfo
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.SafeCommandMatcher
import com.google.studiobot.agentsdk.permissions.ShellDialect
import com.google.studiobot.agentsdk.tools.PathProviderPayload
import com.google.studiobot.agentsdk.tools.PayloadWithPermission
import com.google.studiobot.agentsdk.tools.PermissionRequestResult
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.utils.resolveWorkDir
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.jediterm.terminal.TtyConnector
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.jetbrains.annotations.Nls

@Serializable
@SerialName("RunShellCommandPayload")
class RunShellCommandPayload(
    override val args: RunShellCommandArgs,
    @Transient private var _project: Project? = null,
    override val permissions: List<PermissionRequestResult> = emptyList(),
) : PayloadWithPermission<RunShellCommandArgs>,
    RunShellStateProvider.Active,
    RunShellStateProvider.Restored,
    PathProviderPayload {
    override val icon: ToolIconEnum = ToolIconEnum.SHELL

    @get:Nls
    override val runningDisplayText: String
        get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.runShellCommand.running", args.command)

    @get:Nls
    override val completedDisplayText: String
        get() = AgentsCoreBundle.message("sml.studiobot.agent.tool.runShellCommand.completed", args.command)

    override val command: String = args.command

    override val directory: String = args.directory

    override val shell: String = args.shell

    override val description: String = args.description

    override val interactive: Boolean = args.interactive

    /**
     * Transient and concurrent, so UI code on any thread may write to it, but its contents are
     * never saved.
     */
    @Transient
    override val uiState: MutableMap<String, Any> = ConcurrentHashMap()

    // Internal Persisted fields
    private var persistedStatus: Status = Status.Unknown
    /**
     * Stays null until setExitCode runs, so a saved payload that never finished restores with no
     * exit code.
     */
    private var persistedExitCode: String? = null
    private var persistedExitCodeInfo: ExitCodeInfo? = null

    @Transient private val _status = MutableStateFlow(persistedStatus)
    @Transient override val status: StateFlow<Status> = _status.asStateFlow()
    @Transient
    private val _exitCode = MutableStateFlow(persistedExitCode)
    @Transient
    override val exitCode: StateFlow<String?> = _exitCode.asStateFlow()
    @Transient
    private val _exitCodeInfo = MutableStateFlow(persistedExitCodeInfo)
    @Transient
    override val exitCodeInfo: StateFlow<ExitCodeInfo?> = _exitCodeInfo.asStateFlow()
    @Transient
    private val _ttyConnector = MutableStateFlow<TtyConnector?>(null)
    @Transient
    override val ttyConnector: StateFlow<TtyConnector?> = _ttyConnector.asStateFlow()
    @Transient
    private val _state =
        MutableStateFlow(DefaultToolStateWithApproval())
    @Transient
    override val state: StateFlow<ToolStateWithApproval> = _state.asStateFlow()

    override var ranInSandbox: Boolean = false

    override var approvalRationale: String? = null

    /**
     * Only the epoch millis are serialized, and init rebuilds startTime from them.
     */
    private var startTimeMillis: Long = Instant.now().toEpochMilli()
    @Transient
    override var startTime: Instant = Instant.ofEpochMilli(startTimeMillis)

    override var output: String = ""

    /**
     * Set by a terminal status or by any exit code, and it feeds the restored check together with
     * a missing project.
     */
    private var wasPersisted: Boolean = false

    @Transient private var _isRestored: Boolean? = null

    @Transient internal var executionState: ActiveExecutionState = ActiveExecutionState()

    init {
        // Initial sync
        _status.value = persistedStatus
        _exitCode.value = persistedExitCode
        _exitCodeInfo.value = persistedExitCodeInfo
        // Approval is derived only from the permission list here, so an approval set through
        // setApprovalStatus earlier is not part of this value.
        _state.value = DefaultToolStateWithApproval(calculateApprovalStatus())
        startTime = Instant.ofEpochMilli(startTimeMillis)

        // Computes the restored flag here as well, so the Waiting check below uses the same rule
        // as isRestored.
        if (_isRestored == null) {
            _isRestored = wasPersisted && _project == null
        }

        // If we are restored and we are in the middle of a 'Waiting' state, change to Interrupted.
        if (_isRestored == true && _status.value == Status.Waiting) {
            // A restored Waiting run has no process left to resume. Writing both copies keeps a
            // later save from reviving Waiting.
            _status.value = Status.Interrupted
            persistedStatus = Status.Interrupted
        }
    }

    /**
     * Starts from the files the command itself names, resolved against the working directory. For
     * a command beginning with "git" it also adds paths parsed from the output collected so far,
     * so "git status" with modified files listed can report files its arguments never mention.
     * Duplicates from both sources are dropped.
     */
    override fun getPaths(project: Project): List<File> =
        runReadAction {
            val shellDialect = ShellDialect.fromName(args.shell)
            val workDir = resolveWorkDir(project, args.directory)?.path

            val files =
                SafeCommandMatcher.findAllAffectedFiles(
                    project,
                    args.command,
                    shellDialect,
                    workDir
                )
                    .toMutableList()

            // If git command, use the accumulated output to find more paths
            if (args.command.trim().startsWith("git") && output.isNotEmpty()) {
                files.addAll(SafeCommandMatcher.extractPathsFromGitOutput(output, workDir))
            }

            files.distinct()
        }

    /**
     * Throws IllegalArgumentException when read before a project is attached, which is always the
     * case right after deserialization.
     */
    override var project: Project
        get() = requireNotNull(_project) { "Project not initialized" }
        set(value) {
            _project = value
        }

    /**
     * The first result is cached, so attaching a project later does not turn a restored payload
     * back into a live one.
     */
    override val isRestored: Boolean
        get() {
            if (_isRestored == null) {
                _isRestored = wasPersisted && _project == null
            }
            return _isRestored!!
        }

    internal var stopped: Boolean
        get() = executionState.stopped
        set(value) {
            executionState.stopped = value
        }

    var currentProcess: Process?
        get() = executionState.currentProcess
        set(value) {
            executionState.currentProcess = value
        }

    /**
     * Sets the flag before destroying the process, so code that sees the process end can tell the
     * exit came from a cancel.
     */
    override fun cancel() {
        stopped = true
        currentProcess?.destroy()
    }

    fun isStopped(): Boolean = stopped

    override fun resume() = resumeSession()

    /**
     * Only Finished, Failed and Interrupted mark the payload as persisted. Running or Waiting
     * alone leaves a later load not counted as restored.
     */
    fun setStatus(value: Status) {
        persistedStatus = value
        _status.value = value
        if (value == Status.Finished || value == Status.Failed || value == Status.Interrupted) {
            wasPersisted = true
        }
    }

    /**
     * The derived info depends on the command and shell as well as the code. Even a null code sets
     * wasPersisted.
     */
    fun setExitCode(value: String?) {
        persistedExitCode = value
        _exitCode.value = value
        val info = calculateExitCodeInfo(value, command, shell)
        persistedExitCodeInfo = info
        _exitCodeInfo.value = info
        wasPersisted = true
    }

    fun setTtyConnector(value: TtyConnector?) {
        _ttyConnector.value = value
    }

    fun setApprovalStatus(status: ApprovalStatus) {
        _state.value = _state.value.copy(approvalStatus = status)
    }

    /**
     * Only the newest permission result counts. For example, Denied followed by Approved with
     * rationale "Automatically approved by rule" yields AutoApproved, while any other approval
     * rationale, or none, yields ManuallyApproved. An empty list yields null.
     */
    internal fun calculateApprovalStatus(): ApprovalStatus? {
        val lastPermission = permissions.lastOrNull() ?: return null
        return when (val decision = lastPermission.decision) {
            is PermissionDecision.Approved -> {
                if (decision.rationale?.contains("Automatically approved") == true) {
                    ApprovalStatus.AutoApproved
                } else {
                    ApprovalStatus.ManuallyApproved
                }
            }
            is PermissionDecision.Denied,
            is PermissionDecision.LockedByAdministrator -> ApprovalStatus.Rejected
            is PermissionDecision.Ask -> ApprovalStatus.AskForPermission()
        }
    }

    /**
     * The new payload gets the extended permission list and a copy of every other field. It shares
     * the same ActiveExecutionState object, so cancelling either payload stops the one process.
     */
    override fun copyWithNewPermission(
        newPermission: PermissionRequestResult
    ): ToolCallPayload<RunShellCommandArgs> {
        val newPayload =
            RunShellCommandPayload(
                args,
                _project,
                permissions + newPermission
            )
        newPayload.executionState = this.executionState
        newPayload.ranInSandbox = this.ranInSandbox
        newPayload.approvalRationale = this.approvalRationale
        newPayload.startTime = this.startTime
        newPayload.startTimeMillis = this.startTimeMillis
        newPayload.output = this.output
        newPayload.stopped = this.stopped
        newPayload.currentProcess = this.currentProcess
        newPayload.wasPersisted = this.wasPersisted
        // Goes through the setter so the new payload's flow and stored field both take the current
        // status.
        newPayload.setStatus(this.status.value)
        // A null exit code is skipped, which keeps a run without a result from being marked
        // persisted by the copy.
        this.exitCode.value?.let { newPayload.setExitCode(it) }
        this.ttyConnector.value?.let { newPayload.setTtyConnector(it) }
        // A previously set approval status is kept only when the constructor derived none from
        // the extended permission list.
        if (newPayload.state.value.approvalStatus == null) {
            this.state.value.approvalStatus?.let { newPayload.setApprovalStatus(it) }
        }
        return newPayload
    }

    class ActiveExecutionState {
        @Volatile var stopped: Boolean = false
        @Volatile var currentProcess: Process? = null
    }
}
