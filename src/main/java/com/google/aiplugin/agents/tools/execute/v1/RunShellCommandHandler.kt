/*
 * Runs a shell command for a tool call once a permission check or the user approves it, and
 * returns the outcome as pretty-printed JSON. handle wraps tryHandle and maps cancellation and
 * exceptions onto the state flows the UI observes. tryHandle validates the input, saves documents,
 * takes a document snapshot, builds the shell arguments, may wrap them in a sandbox, and starts
 * the process under a PTY. Output drains on IO coroutines into a capped buffer and through
 * PtyRelay, a bounded queue read by a terminal view. After exit, it refreshes documents, reads
 * background PIDs from a temp file and adds a hint from the companion helpers.
 */
package com.google.aiplugin.agents.tools.execute.v1

import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.execute.ExitCodeInfo
import com.google.gson.GsonBuilder
import com.google.studiobot.agentsdk.io.DocumentTrackerSnapshot
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.permissions.ShellCommandParser
import com.google.studiobot.agentsdk.permissions.ShellDialect
import com.google.studiobot.agentsdk.sandbox.ShellSandboxSettings
import com.google.studiobot.agentsdk.sandbox.ShellSandboxType
import com.google.studiobot.agentsdk.utils.resolveWorkDir
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.io.awaitExit
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import com.pty4j.PtyProcess
import com.pty4j.WinSize
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting

/** Handler for the run_shell_command tool. */
class RunShellCommandHandler(
  val context: ToolContext,
  val args: RunShellCommandArgsV1,
) : ToolHandlerWithApproval, RunShellStateProviderV1.Active {

  override val command: String = args.command
  override val directory: String = args.directory
  override val shell: String = args.shell
  override val description: String = args.description
  override val interactive: Boolean = args.interactive
  /**
   * The safe cast leaves this null when the context's approval provider does not implement
   * SettableApprovalProvider.
   */
  override val approvalProvider: SettableApprovalProvider? = context.userApprovalProvider as? SettableApprovalProvider
  /**
   * Backed by ConcurrentHashMap, so concurrent reads and writes need no outside locking.
   */
  override val uiState: MutableMap<String, Any> = ConcurrentHashMap()

  /**
   * Both supertypes supply this property, so the override must pick ToolHandlerWithApproval's
   * version explicitly.
   */
  override val message: String? get() = super<ToolHandlerWithApproval>.message
  /**
   * Filled from the rationale of an Approved permission decision in tryHandle; it stays null when
   * the user is asked instead.
   */
  override var approvalRationale: String? = null
  /**
   * Captured when the handler is constructed, not when the process starts.
   */
  override val startTime: Instant = Instant.now()
  override val project: Project get() = context.project

  /**
   * Set in tryHandle just before the arguments are built: true only when the sandbox setting is on
   * and the permission does not request a bypass.
   */
  override var ranInSandbox: Boolean = false

  /**
   * Holds the approval status. tryHandle replaces it as approval resolves, and handle turns a
   * pending AskForPermission into Rejected on cancellation.
   */
  private val _state = MutableStateFlow(DefaultToolStateWithApproval())
  override val state = _state.asStateFlow()

  /**
   * Stays null until the process has started, then holds the PtyRelay that the terminal view
   * reads.
   */
  private val _ttyConnector = MutableStateFlow<TtyConnector?>(null)
  override val ttyConnector = _ttyConnector.asStateFlow()

  /**
   * Starts as Unknown, becomes Waiting just before launch, and ends as Finished, Interrupted or
   * Failed.
   */
  private val _status = MutableStateFlow(Status.Unknown)
  override val status = _status.asStateFlow()

  /**
   * Set only when the command exits within its time limit.
   */
  private val _exitCode = MutableStateFlow<String?>(null)
  override val exitCode = _exitCode.asStateFlow()

  /**
   * Same explicit choice as message: the default comes from RunShellStateProviderV1.Active.
   */
  override val effectiveDirectory: String get() = super<RunShellStateProviderV1.Active>.effectiveDirectory

  private val _exitCodeInfo = MutableStateFlow<ExitCodeInfo?>(null)
  override val exitCodeInfo = _exitCodeInfo.asStateFlow()

  /**
   * Volatile so that cancel, which may run on another thread, sees the process assigned after
   * launch on the IO dispatcher.
   */
  @Volatile private var currentProcess: Process? = null

  /**
   * Sets stopped before destroying the process. If cancel runs before the process exists,
   * tryHandle sees the flag right after launch and destroys the new process there.
   */
  override fun cancel() {
    stopped = true
    currentProcess?.destroy()
  }

  /**
   * Read after exit to choose between Interrupted and Finished, and right after launch to catch a
   * cancel that came too early.
   */
  @Volatile private var stopped = false

  /**
   * Any non-OK response marks the status Failed unless it is already Interrupted. A rejected
   * approval therefore ends as Failed, while a stopped run keeps Interrupted even though its
   * response is BUILD_INTERRUPTED.
   */
  override suspend fun handle(): Response {
    return try {
      val response = tryHandle()
      if (response.executionStatus != Response.ToolExecutionStatus.OK && _status.value != Status.Interrupted) {
        _status.value = Status.Failed
      }
      response
    } catch (e: CancellationException) {
      cancel()
      if (_status.value == Status.Waiting) {
        _status.value = Status.Interrupted
      }
      // If we were waiting for permission, update the state to reflect rejection
      // so the UI reflects the cancellation
      val lastState = _state.value
      if (lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
        _state.value = lastState.copy(UserApprovalProvider.ApprovalStatus.Rejected)
      }
      throw e
    } catch (e: Exception) {
      if (_status.value == Status.Waiting) {
        _status.value = Status.Failed
      }
      Response.error("Failed to execute command: ${e.message}", Response.ToolExecutionStatus.ERROR_OCCURRED)
    }
  }

  private suspend fun tryHandle(): Response {
    val cli = args.command

    // A blank or whitespace-only command is rejected before any permission is requested.
    if (cli.isBlank()) {
      return Response.error("Error: \"commandLine\" parameter cannot be empty", Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
    }

    val dirArg = args.directory
    // A null result means no working directory, so the process inherits the IDE's own directory
    // and no PWD override is added later.
    val workDirFile = resolveWorkDir(context.project, dirArg)
    val workDir = workDirFile?.path
    if (workDirFile != null && (!workDirFile.exists() || !workDirFile.isDirectory)) {
      return Response.error("Working directory '$workDir' does not exist or is not a directory", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    }

    val dialect = ShellDialect.fromName(args.shell)

    val sandboxSettings = ShellSandboxSettings.getInstance()
    val useSandbox = sandboxSettings.useSandbox

    // The request carries the command, its dialect and the working directory, so the permission
    // check can judge the exact command in context.
    val perm = SharedPermissions.EXECUTE_PERMISSION.request(args.command, dialect, workDir)

    var resolvedApprovalStatus: UserApprovalProvider.ApprovalStatus
    var bypassSandbox = false

    // The decision is computed inside a read action. When it is Approved, its rationale text
    // decides the status: one containing "Automatically approved" yields AutoApproved, and any
    // other yields ManuallyApproved.
    val decision = runReadAction { context.permissions.getDecision(PermissionChecker.Context(context.project, context.permissions), perm) }
    if (decision is PermissionDecision.Approved) {
      decision.rationale?.let { approvalRationale = it }
      val isAuto = decision.rationale?.contains("Automatically approved") == true
      resolvedApprovalStatus = if (isAuto) {
        UserApprovalProvider.ApprovalStatus.AutoApproved
      } else {
        UserApprovalProvider.ApprovalStatus.ManuallyApproved
      }

      // The state is replaced only when the approval status actually differs from the current one.
      if (_state.value.approvalStatus != resolvedApprovalStatus) {
        _state.value = DefaultToolStateWithApproval(resolvedApprovalStatus)
      }
      // The bypass flag is read from the request after the decision, and after the approval wait
      // in the other branch.
      bypassSandbox = perm.bypassSandbox
    } else {
      // When no decision is stored, this suspends until the user responds, and pushes each
      // intermediate approval status into the state for the UI.
      resolvedApprovalStatus = context.getAndWaitForPermission(perm) {
        _state.value = DefaultToolStateWithApproval(it)
      }

      bypassSandbox = perm.bypassSandbox
    }

    // Stops before saving documents or launching anything.
    if (resolvedApprovalStatus == UserApprovalProvider.ApprovalStatus.Rejected) {
      _status.value = Status.Failed
      return Response.error("User did not approve running that command", Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL)
    }

    // Force save all documents to disk so the shell command sees the latest state.
    withContext(Dispatchers.EDT) {
      val psiDocumentManager = PsiDocumentManager.getInstance(context.project)
      psiDocumentManager.commitAllDocuments()
      FileDocumentManager.getInstance().saveAllDocuments()
    }

    // Capture document state before command execution
    val tracker = context.invocationContext.documentTracker
    // The snapshot is taken after saving and before launch, so refreshDocuments can compare it
    // with the state after the command.
    val beforeState: DocumentTrackerSnapshot =
        withContext(Dispatchers.IO) { tracker.takeSnapshot() }

    // A PTY is used for interactive and non-interactive commands alike.
    val shouldUsePty = interactive || true

    // Marks the run as in flight; handle uses this value to decide how cancellation and exceptions
    // change the status.
    _status.value = Status.Waiting
    // The PID file is null on Windows, so no background PIDs are collected there.
    val tempFile = withContext(Dispatchers.IO) { createPidFile(useSandbox) }

    // A zero or negative timeout means no limit; interactive runs ignore the timeout anyway.
    val timeoutMillis = if (args.timeoutMillis <= 0) Long.MAX_VALUE else args.timeoutMillis
    try {
      var cleanOutput = ""
      var cleanStderr = ""

      this.ranInSandbox = useSandbox && !bypassSandbox

      // Passing !ranInSandbox as resolveShellPath means sandboxed runs keep the bare shell name
      // instead of an absolute /bin or /usr/bin path.
      val (cmdArgs, errorResponse) = createProcessArgs(cli, tempFile, shouldUsePty, !ranInSandbox)
      if (errorResponse != null) return errorResponse

      var finalCmdArgs = cmdArgs

      // The sandbox wrapper receives the PID file and the session storage root, along with the
      // working and project directories and the permissions.
      if (ranInSandbox) {
        finalCmdArgs =
            ShellSandboxType.wrapCommand(
                finalCmdArgs,
                workDirFile,
                listOfNotNull(tempFile, context.sessionStorage.root.toFile()),
                context.project.basePath?.let { File(it) },
                context.permissions,
                interactive = shouldUsePty,
            )
      }

      val process: Process =
          withContext(Dispatchers.IO) {
            // With a working directory, the child gets the full current environment plus PWD set
            // to it. Map addition lets PWD override any inherited value; null lets the process
            // inherit the environment unchanged.
            val envVars: Map<String, String>? =
                if (workDir != null) {
                  System.getenv() + mapOf("PWD" to workDir)
                } else {
                  null
                }
            if (shouldUsePty) {
              PtyProcess.exec(finalCmdArgs, envVars, workDir)
            } else {
              ProcessBuilder(finalCmdArgs.toList())
                  .apply {
                    if (workDir != null) {
                      directory(File(workDir))
                    }
                    envVars?.let { environment().putAll(it) }
                  }
                  .start()
            }
          }
      // Assigning first and then checking stopped closes the gap in which cancel could run before
      // currentProcess was set.
      currentProcess = process
      if (stopped) {
        process.destroy()
      }

      val actualPid: Long =
          if (process is PtyProcess) {
            process.pid()
          } else {
            process.pid()
          }

      val exitCode: Int? =
          try {
            // The drain jobs are children of this scope, so the scope does not return until they
            // have completed or been cancelled.
            coroutineScope {
              // The relay is published as the terminal connector, and each drain job feeds it
              // every chunk it reads.
              val ptyRelay = PtyRelay(createTtyConnector(process, interactive))
              _ttyConnector.value = (ptyRelay)
              val outputBuilder = StringBuilder()
              val errorBuilder = StringBuilder()

              // Each drain job passes its own Job, so drainStream can check between reads whether
              // it is still active.
              val stdoutJob = launch(Dispatchers.IO) {
                drainStream(process.inputStream, outputBuilder, ptyRelay, coroutineContext.job)
              }

              // A PTY merges stderr into its single output stream, so a separate stderr drain
              // exists only for a plain process.
              val stderrJob = if (process !is PtyProcess) {
                launch(Dispatchers.IO) {
                  drainStream(process.errorStream, errorBuilder, ptyRelay, coroutineContext.job)
                }
              } else null

              try {
                // Interactive runs wait with no limit. Otherwise withTimeoutOrNull returns null
                // when time runs out, and null is the timeout signal used below.
                val result = if (interactive) {
                  process.awaitExit()
                } else {
                  withTimeoutOrNull(timeoutMillis) { process.awaitExit() }
                }

                // On timeout the process is killed forcibly before the streams are collected.
                if (result == null) {
                  withContext(Dispatchers.IO) {
                    process.destroyForcibly()
                  }
                }
                // Wait briefly for stream drain to finish (avoid hanging if some processes keep streams open)
                withTimeoutOrNull(500L) {
                  stdoutJob.join()
                  stderrJob?.join()
                }
                // Builders are read under the same lock drainStream appends with, so a partial
                // append is never observed.
                cleanOutput = synchronized(outputBuilder) { outputBuilder.toString() }
                cleanStderr = synchronized(errorBuilder) { errorBuilder.toString() }
                result
              } finally {
                // Cleanup runs under NonCancellable so it completes even during cancellation.
                // Closing the streams unblocks reads stuck in drainStream, and closing the relay
                // wakes terminal readers with end-of-stream.
                withContext(NonCancellable + Dispatchers.IO) {
                  stdoutJob.cancel()
                  stderrJob?.cancel()
                  runCatching { process.inputStream.close() }
                  runCatching { process.errorStream.close() }
                  ptyRelay.close()
                }
              }
            }
          } finally {
            // This also covers cancellation that interrupts awaitExit: any process still alive is
            // killed forcibly.
            if (currentProcess?.isAlive == true) {
              withContext(NonCancellable + Dispatchers.IO) {
                process.destroyForcibly()
              }
            }
          }

      // A null exit code only comes from a timeout. For example, 1500 ms gives "1.5 seconds" and
      // 30000 ms gives "30 seconds", because a whole number of seconds loses its ".0".
      if (exitCode == null) {
        _status.value = Status.Failed
        val seconds = args.timeoutMillis / 1000.0
        val secondsStr = if (seconds == seconds.toInt().toDouble()) seconds.toInt().toString() else seconds.toString()
        val timeoutMsg = if (args.timeoutMillis > 0) {
          "timed out after $secondsStr seconds."
        } else {
          "timed out."
        }
        return Response.error("Command $timeoutMsg", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }

      // Force sync files that were edited
      withContext(Dispatchers.IO) {
        refreshDocuments(workDirFile, tracker, beforeState)
      }

      // Try to read the background PIDs after command finishes
      val bgPids: List<Long>? =
          withContext(Dispatchers.IO) { getBackgroundPids(tempFile, actualPid) }

      // A cancelled run still builds the full JSON result, but it is returned as a
      // BUILD_INTERRUPTED error.
      val status = if (stopped) Status.Interrupted else Status.Finished
      _status.value = status
      val finalExitCode: Int?
      val signal: Int?
      val shellArg = args.shell.ifBlank {
        if (SystemInfo.isWindows) "powershell" else "bash"
      }
      // For bash and sh, an exit status from 129 to 255 is read as 128 plus a signal number. For
      // example, 137 is reported as signal 9 with no exit code; other shells keep the raw code.
      if (shellArg.lowercase() in listOf("bash", "sh") && exitCode in 129..255) {
        finalExitCode = null
        signal = exitCode - 128
      } else {
        finalExitCode = exitCode
        signal = null
      }
      val exitCodeStr = formatExitStatus(finalExitCode, signal)
      _exitCode.value = (exitCodeStr)
      _exitCodeInfo.value = this@RunShellCommandHandler.calculateExitCodeInfo()
      // Only PTY output goes through the carriage-return and ANSI cleanup helpers. Both streams
      // are then trimmed, shortened in the middle, and replaced with "(empty)" when blank.
      val plainOutput = if (shouldUsePty) cleanOutput.collapseCarriageReturns().stripAnsi() else cleanOutput
      val finalOutput = plainOutput.trim().truncateMiddle().ifBlank { "(empty)" }
      val finalError = if (shouldUsePty) "(captured in stdout)" else cleanStderr.trim().truncateMiddle().ifBlank { "(empty)" }

      // The hint is computed from the raw, uncleaned output, so sandbox error markers are searched
      // before any trimming or truncation.
      val guidance =
          createHint(
              command = command,
              shell = args.shell,
              useSandbox = ranInSandbox,
              finalExitCode = finalExitCode,
              signal = signal,
              stdout = cleanOutput,
              stderr = cleanStderr,
          )

      val result =
          RunShellCommandResult(
              command = cli,
              directory = dirArg.ifBlank {
                if (context.project.basePath != null) "(root)" else "(unknown)"
              },
              stdout = finalOutput,
              stderr = finalError,
              error = "(none)",
              exitCode = finalExitCode?.toString() ?: "(none)",
              signal = signal?.toString() ?: "(none)",
              backgroundPids = bgPids?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "(none)",
              processGroupPgid = if (actualPid != -1L) actualPid.toString() else "(none)",
              sandboxed = ranInSandbox,
              sandboxGuidance = guidance,
          )

      val json = GsonBuilder().setPrettyPrinting().create().toJson(result)
      return if (status == Status.Finished) {
        Response.success(json)
      } else {
        Response.error(json, Response.ToolExecutionStatus.BUILD_INTERRUPTED)
      }
    } finally {
      // Runs on every exit path, including early returns and exceptions, so the PID file does not
      // outlive the call.
      withContext(NonCancellable + Dispatchers.IO) {
        tempFile?.delete()
      }
    }
  }

  /**
   * Reads 1024-char chunks until end of stream or until the job is inactive; job activity is
   * checked only between reads. Text is appended until the builder reaches MAX_OUTPUT_SIZE, and
   * the chunk that crosses the limit is kept whole. For example, a builder 10 chars short of the
   * limit receives a full 1024-char chunk, overshoots by 1014, and then gets the truncation marker
   * once. Later chunks are not stored but are still forwarded to the relay. The copy is needed
   * because the buffer is reused for the next read.
   */
  private fun drainStream(inputStream: InputStream, cleanOutput: StringBuilder, connector: PtyRelay, job: Job) {
    val reader = InputStreamReader(inputStream, Charsets.UTF_8)
    val buffer = CharArray(1024)
    var read = 0
    try {
      while (job.isActive && reader.read(buffer).also { read = it } > 0) {
        synchronized(cleanOutput) {
          if (cleanOutput.length < MAX_OUTPUT_SIZE) {
            cleanOutput.appendRange(buffer, 0, read)
            if (cleanOutput.length >= MAX_OUTPUT_SIZE) {
              cleanOutput.append("\n... output truncated due to size limits ...\n")
            }
          }
        }
        connector.receive(buffer.copyOfRange(0, read))
      }
    } catch (_: IOException) {
      // Stream closed, stop draining
    }
  }

  private suspend fun createProcessArgs(
    cli: String,
    tempFile: File?,
    shouldUsePty: Boolean,
    resolveShellPath: Boolean = true
  ): Pair<Array<String>, Response?> {
    val trimmedCommand = cli.trim()
    // A blank shell argument defaults to powershell on Windows and bash elsewhere;
    // createProcessArgs and tryHandle apply this same default independently.
    val shellArg = args.shell.ifBlank {
      if (SystemInfo.isWindows) "powershell" else "bash"
    }

    // Non-interactive commands read stdin from the null device so they cannot wait for input: NUL
    // for cmd, /dev/null for the Unix shells, and nothing added for powershell.
    val inputRedirection = if (!interactive) {
      when (shellArg.lowercase()) {
        "powershell" -> ""
        "cmd" -> " < NUL"
        else -> " < /dev/null"
      }
    } else {
      ""
    }

    // On non-Windows systems, non-interactive runs disable pagers. A whole-word git match such as
    // "git log" adds "export GIT_PAGER=cat; export GIT_EDITOR=true;" after "export PAGER=cat;".
    val preambleExports = if (!interactive && !SystemInfo.isWindows) {
      val isGitCommand = "\\bgit\\b".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(trimmedCommand)
      val gitExports = if (isGitCommand) " export GIT_PAGER=cat; export GIT_EDITOR=true;" else ""
      "export PAGER=cat;$gitExports "
    } else {
      ""
    }

    // The command is placed in braces with a newline before the closing brace, so a trailing #
    // comment cannot swallow it. The script saves $?, writes the child PIDs (or the process
    // group's PIDs when interactive) to the file without the shell's own PID, and exits with the
    // saved code.
    val finalCli = if (tempFile != null && !SystemInfo.isWindows) {
      val getProcesses = if (interactive) "pgrep -g 0" else "pgrep -P \$\$"
      // Quote the PID file path so paths with spaces or quotes stay a single word
      val pidFilePath = "'" + tempFile.absolutePath.replace("'", "'\\''") + "'"
      preambleExports + "{ $trimmedCommand\n }$inputRedirection; __code=\$?; $getProcesses | grep -v -w \$\$ > $pidFilePath 2>&1; exit \$__code"
    } else {
      preambleExports + trimmedCommand + inputRedirection
    }

    // Shell names are matched case-insensitively on Windows. PowerShell receives the script as
    // Base64 of UTF-16LE through -EncodedCommand, so no quoting of the script is needed; any other
    // shell besides cmd is rejected.
    if (SystemInfo.isWindows) {
      when (shellArg.lowercase()) {
        "powershell" -> {
          val args = mutableListOf("powershell.exe")
          if (!interactive) {
            args.add("-NonInteractive")
          }
          val encodedCommand = Base64.getEncoder().encodeToString(finalCli.toByteArray(Charsets.UTF_16LE))
          args.add("-EncodedCommand")
          args.add(encodedCommand)
          return Pair(args.toTypedArray(), null)
        }
        "cmd" -> return Pair(arrayOf("cmd.exe", "/c", finalCli), null)
        else -> return Pair(emptyArray(), Response.error("Shell '$shellArg' is not supported on Windows", Response.ToolExecutionStatus.ERROR_OCCURRED))
      }
    }

    when (shellArg) {
      "bash", "zsh", "sh" -> {}
      else -> return Pair(emptyArray(), Response.error("Shell '$shellArg' is not supported", Response.ToolExecutionStatus.ERROR_OCCURRED))
    }

    // Resolve the full path to the shell, falling back to the bare shell name.
    val shellPath = if (resolveShellPath) {
      listOf("/bin/$shellArg", "/usr/bin/$shellArg").firstOrNull { 
        withContext(Dispatchers.IO) { File(it).canExecute() } 
      } ?: shellArg
    } else {
      shellArg
    }

    val cmdArgs = mutableListOf(shellPath)
    // bash and zsh run as login shells so their profile setup applies; sh gets only -c.
    if (shellArg == "bash" || shellArg == "zsh") {
      cmdArgs.add("-l")
    }
    cmdArgs.add("-c")
    cmdArgs.add(finalCli)
    return Pair(cmdArgs.toTypedArray(), null)
  }

  /**
   * Keeps each line that parses as a number and is neither the main PID nor 0. For example, lines
   * "123", "abc" and "456" with main PID 123 give [456]. A read failure gives null, and the file
   * is deleted in every case.
   */
  private fun getBackgroundPids(tempFile: File?, mainPid: Long): List<Long>? {
    if (tempFile == null || !tempFile.exists()) return null
    return try {
      tempFile.readLines().mapNotNull { line ->
        val pid = line.trim().toLongOrNull()
        if (pid != null && pid != mainPid && pid != 0L) pid else null
      }
    } catch (_: Exception) {
      null
    } finally {
      tempFile.delete()
    }
  }

  /**
   * When the sandbox is on, the file goes into the project's .idea directory if it exists,
   * otherwise the project base path. If creation there fails, the system temp directory is used,
   * which is also the default when the sandbox is off.
   */
  private fun createPidFile(useSandbox: Boolean): File? {
    return if (SystemInfo.isWindows) {
      null
    } else if (useSandbox) {
      val basePath = context.project.basePath
      val idea = basePath?.let { File(it, ".idea") }
      val tmpDir = if (idea != null && idea.exists() && idea.isDirectory) idea else basePath?.let { File(it) }
      try {
        File.createTempFile("shell_pids", ".tmp", tmpDir)
      } catch (_: IOException) {
        File.createTempFile("shell_pids", ".tmp")
      }
    } else {
      File.createTempFile("shell_pids", ".tmp")
    }
  }

  /**
   * Output never comes through this connector. Writes reach the process only in interactive mode
   * and are silently dropped otherwise. close destroys the process, and resize changes the window
   * size only for a PTY process.
   */
  private fun createTtyConnector(process: Process, interactive: Boolean): TtyConnector {
    return object : TtyConnector {
      // Output reaches the terminal through PtyRelay, so nothing is read here.
      override fun read(buf: CharArray, offset: Int, length: Int): Int = -1

      override fun write(bytes: ByteArray) {
        if (!interactive) return
        process.outputStream.write(bytes)
        process.outputStream.flush()
      }

      override fun write(string: String) {
        write(string.toByteArray(Charsets.UTF_8))
      }

      override fun isConnected(): Boolean = process.isAlive

      override fun waitFor(): Int = process.waitFor()

      override fun ready(): Boolean = false

      override fun getName(): String = "Shell"

      override fun close() {
        process.destroy()
      }

      override fun resize(termSize: TermSize) {
        if (process is PtyProcess) {
          process.winSize = WinSize(termSize.columns, termSize.rows)
        }
      }
    }
  }

  companion object {
    /**
     * Either marker counts as a sandbox denial, even when the command's exit code is 0.
     */
    private fun containsSandboxError(text: String): Boolean {
      return text.contains("Could not resolve host:") || text.contains(": Operation not permitted")
    }

    /**
     * The sandbox note takes precedence: it is returned when the run was sandboxed and had a
     * nonzero exit, a signal, or a marker in either stream. Otherwise matching built-in tools
     * produce a reminder, for example "cat a.txt" gives "prefer `read_file` over
     * `run_shell_command("cat ...")`". With no match the result is null.
     */
    @VisibleForTesting
    internal fun createHint(
      command: String,
      shell: String,
      useSandbox: Boolean,
      finalExitCode: Int?,
      signal: Int?,
      stdout: String,
      stderr: String,
    ): String? {
      return if (useSandbox && ((finalExitCode != null && finalExitCode != 0) || signal != null || containsSandboxError(stdout) || containsSandboxError(stderr))) {
        "NOTE: This command ran under a sandbox which may have denied file or network access, so it's possible that the command failed or operated differently due to that!"
      } else {
        val matches = findBuiltinTools(command, shell)
        if (matches.isNotEmpty()) {
          "REMINDER: You are strongly encouraged to use built-in tools instead of shell commands for these types of operations whenever possible; " + matches.joinToString(", ") { (cmd, tools) -> "prefer ${tools.joinToString(" or ") { "`$it`" }} over `run_shell_command(\"$cmd ...\")`" }
        } else {
          null
        }
      }
    }

    /**
     * Each parsed sub-command is tokenized, leading assignments are skipped, and the lowercased
     * first remaining token is matched. Flag checks such as "-i" look at any token in the
     * sub-command. A redirecting "cat > f" yields both read_file and write_file entries. distinct
     * drops only exact duplicate pairs, so "ls; ls" reports list_files once.
     */
    @VisibleForTesting
    internal fun findBuiltinTools(command: String, shell: String): List<Pair<String, List<String>>> {
      val dialect = ShellDialect.fromName(shell)
      val commands = ShellCommandParser.parse(command, dialect)
      val matches = mutableListOf<Pair<String, List<String>>>()

      for (cmd in commands) {
        val tokens = ShellCommandParser.tokenize(cmd, dialect)
        if (tokens.isEmpty()) continue

        val binaryIdx = ShellCommandParser.skipAssignments(tokens, dialect)
        if (binaryIdx < tokens.size) {
          val binary = tokens[binaryIdx].lowercase()

          when {
            binary == "sed" -> {
              if (tokens.contains("-i")) matches.add(binary to listOf("multi_replace_file_content", "replace_file_content", "write_file"))
              else if (tokens.contains("-n")) matches.add(binary to listOf("read_file"))
            }
            binary == "perl" && tokens.contains("-i") -> {
              matches.add(binary to listOf("multi_replace_file_content", "replace_file_content", "write_file"))
            }
            binary == "awk" -> {
              matches.add(binary to listOf("multi_replace_file_content", "replace_file_content", "write_file"))
            }
            binary == "find" -> {
              matches.add(binary to listOf("find_files", "code_search"))
            }
            binary == "grep" -> {
              matches.add(binary to listOf("find_declaration", "find_usages", "grep"))
            }
            binary == "ls" || binary == "dir" -> {
              matches.add(binary to listOf("list_files"))
            }
            binary == "cat" || binary == "head" || binary == "tail" -> {
              matches.add(binary to listOf("read_file"))
            }
            binary == "cp" || binary == "touch" -> {
              matches.add(binary to listOf("write_file"))
            }
            binary == "gradle" || binary == "./gradlew" || binary == "gradlew" -> {
              if (tokens.contains("sync")) matches.add(binary to listOf("gradle_sync"))
              else matches.add(binary to listOf("gradle_build"))
            }
            binary == "adb" -> {
              // For adb, only the following tokens select a match, keyed by multi-word names;
              // other adb subcommands add nothing.
              val subIdx = binaryIdx + 1
              if (subIdx < tokens.size) {
                val sub = tokens[subIdx]
                if (sub == "pull") {
                  matches.add("adb pull" to listOf("adb_pull"))
                } else if (sub == "shell" && subIdx + 1 < tokens.size && tokens[subIdx + 1] == "input") {
                  matches.add("adb shell input" to listOf("adb_shell_input"))
                }
              }
            }
          }

          if ((cmd.contains(">") || cmd.contains(">>")) && (binary == "printf" || binary == "cat" || binary == "echo")) {
            matches.add(binary to listOf("write_file"))
          }
        }
      }

      return matches.distinct()
    }
  }

  /** Queues output chunks for the terminal view, independent of the process streams. */
  private class PtyRelay(private val delegate: TtyConnector) : TtyConnector by delegate {
    /**
     * Holds at most 1000 chunks. The poison pill is an empty array compared by identity, and
     * drainStream never sends an empty chunk.
     */
    private val queue = LinkedBlockingQueue<CharArray>(1000)
    private val poisonPill = CharArray(0)
    
    // State for current partial chunk
    private var pendingChunk: CharArray? = null
    private var pendingOffset = 0

    @Volatile
    private var closed = false

    /**
     * Waits up to 100 ms for space and drops the chunk if the queue stays full, so a slow reader
     * cannot stall the drain loop for longer than that. Chunks arriving after close are ignored.
     */
    fun receive(chars: CharArray) {
      if (closed) return
      try {
        if (!queue.offer(chars, 100, TimeUnit.MILLISECONDS)) {
          // drop chunk
        }
      } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
      }
    }

    /**
     * Reports connected while the relay is open and the process is alive, or while unread data
     * remains that is not the poison pill.
     */
    override fun isConnected(): Boolean {
      if (!closed && delegate.isConnected()) return true
      if (pendingChunk != null) return true
      val head = queue.peek()
      return head != null && head !== poisonPill
    }

    /**
     * Blocks until a chunk arrives, then hands it out over several calls when len is smaller. For
     * example, a 1024-char chunk read with len 300 returns 300, 300, 300 and then 124.
     * Interruption and the poison pill both return -1.
     */
    override fun read(buf: CharArray, offset: Int, len: Int): Int {
      // If no chunk in hand, wait for one (BLOCKS until data arrives)
      if (pendingChunk == null) {
        val chunk = try {
          // take() blocks until a chunk is available
          queue.take()
        } catch (_: InterruptedException) {
          Thread.currentThread().interrupt()
          return -1
        }

        if (chunk === poisonPill) {
          // Put poison pill back so pending read calls also see EOF
          queue.offer(poisonPill)
          return -1
        }

        pendingChunk = chunk
        pendingOffset = 0
      }

      val currentChunk = pendingChunk!!
      val availableInChunk = currentChunk.size - pendingOffset
      val toCopy = minOf(availableInChunk, len)

      System.arraycopy(currentChunk, pendingOffset, buf, offset, toCopy)
      
      pendingOffset += toCopy
      if (pendingOffset >= currentChunk.size) {
        pendingChunk = null
      }

      return toCopy
    }

    override fun resize(termSize: TermSize) = delegate.resize(termSize)

    /**
     * True when buffered text is waiting, whether the process is alive or not.
     */
    override fun ready(): Boolean = queue.isNotEmpty() || pendingChunk != null

    /**
     * After closed is set, receive stops adding chunks. The poison pill is then inserted, evicting
     * the oldest chunks when the queue is full, so blocked readers wake and report end-of-stream.
     */
    override fun close() {
      closed = true
      // Ensure readers wake up
       while (!queue.offer(poisonPill)) {
          queue.poll() // clear space
      }
    }
  }
}
