/*
 * Runs one agent-requested shell command inside the IDE and turns its outcome into a
 * pretty-printed JSON response on the tool-call step. run wraps tryRun, which checks the arguments
 * and asks for permission. It then saves open documents, snapshots tracked files and builds a
 * shell command line, wrapped by the sandbox when that applies. The command is started under a PTY
 * or a plain process, and its output is drained both into capped buffers for the agent and into a
 * PtyRelay that feeds a terminal view. The step's RunShellCommandPayload is the shared state:
 * status, approval, process, tty connector, exit code and output are written to it as the run
 * advances, and cancellation reads it back to stop the process. The companion object derives hint
 * text from the command and its exit status.
 */
package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.execute.v1.MAX_OUTPUT_SIZE
import com.google.aiplugin.agents.tools.execute.v1.collapseCarriageReturns
import com.google.aiplugin.agents.tools.execute.v1.formatExitStatus
import com.google.aiplugin.agents.tools.execute.v1.stripAnsi
import com.google.aiplugin.agents.tools.execute.v1.truncateMiddle
import com.google.gson.GsonBuilder
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.permissions.ShellCommandParser
import com.google.studiobot.agentsdk.permissions.ShellDialect
import com.google.studiobot.agentsdk.sandbox.ShellSandboxSettings
import com.google.studiobot.agentsdk.sandbox.ShellSandboxType
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.resolveWorkDir
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.io.awaitExit
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.Questioner
import com.jediterm.terminal.TtyConnector
import com.pty4j.PtyProcess
import com.pty4j.PtyProcessBuilder
import com.pty4j.WinSize
import java.awt.Dimension
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Base64
import java.util.concurrent.CancellationException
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
import org.jetbrains.annotations.VisibleForTesting

/**
 * Holds the tool context and parsed arguments for a single invocation; run is the entry point and
 * every other member serves it.
 */
class RunShellCommandHandler(
    val context: ToolContext,
    val args: RunShellCommandArgs
) : ToolHandler {

    /**
     * Turns tryRun's outcome into step state. Any response status other than OK or
     * TOOL_EXECUTION_INTERRUPTED marks the payload Failed. Cancellation stops the process and is
     * rethrown. Any other exception becomes an ERROR_OCCURRED response instead of propagating.
     */
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // Installed before anything else, because both catch blocks and tryRun cast step.payload
        // to RunShellCommandPayload.
        step.updatePayload(RunShellCommandPayload(args, context.project))
        try {
            @Suppress("ReturnCount")
            val response = tryRun(step)
            step.response = response
            // An interrupted run is not treated as a failure, so a user stop keeps the Interrupted
            // status that tryRun set.
            if (
                response.executionStatus != ToolExecutionStatus.OK &&
                response.executionStatus != ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED
            ) {
                step.updatePayload { (it as RunShellCommandPayload).setStatus(Status.Failed) }
            }
        } catch (e: CancellationException) {
            // cancel is expected to stop the running process. The status becomes Interrupted only
            // if the command had reached Waiting (running), so Rejected or earlier states are
            // kept.
            val payload = step.payload as RunShellCommandPayload
            payload.cancel()
            if (payload.status.value == Status.Waiting) {
                step.updatePayload { (it as RunShellCommandPayload).setStatus(Status.Interrupted) }
            }
            throw e // We still need to propagate the cancel exception so its properly handled.
        } catch (e: Exception) {
            val payload = step.payload as RunShellCommandPayload
            // Finished and Interrupted are left alone, so a failure during late bookkeeping does
            // not overwrite them; only in-progress or never-started runs are marked Failed.
            if (payload.status.value == Status.Waiting || payload.status.value == Status.Unknown) {
                step.updatePayload { (it as RunShellCommandPayload).setStatus(Status.Failed) }
            }
            step.response = Response.error(
                "Failed to execute command: ${e.message}",
                ToolExecutionStatus.ERROR_OCCURRED
            )
            return
        }
    }

    /**
     * Expected failures are returned as error responses, not thrown. The steps run in order:
     * validate, get permission, save documents, snapshot, mark Waiting, create the pid file, start
     * and drain the process, then record changes and build the result. The pid file is deleted in
     * the outer finally on every path after it is created.
     */
    @Suppress("ReturnCount", "LongMethod", "CyclomaticComplexMethod")
    private suspend fun tryRun(step: MutableToolCallStep): Response {
        // Checked before permission is requested, so the user is never prompted for an empty
        // command.
        if (args.command.isBlank()) {
            return Response.error(
                "Error: \"commandLine\" parameter cannot be empty",
                ToolExecutionStatus.MALFORMATTED_TOOL_CALL
            )
        }
        // When this is null, no directory is given to either process builder, and the child starts
        // in the builder's default directory.
        val workDirFile = resolveWorkDir(context.project, args.directory)
        val workDir = workDirFile?.path
        // Only a resolved directory is validated; a null one skips the check.
        if (workDirFile != null && (!workDirFile.exists() || !workDirFile.isDirectory)) {
            return Response.error(
                "Working directory '$workDir' does not exist or is not a directory",
                ToolExecutionStatus.ERR_FILE_NOT_FOUND
            )
        }

        // Don't try to execute anything if we're not allowed to.
        val shellDialect = ShellDialect.fromName(args.shell)
        // Read once, so the pid file location, the sandbox wrapping and the hint all see the same
        // setting.
        val useSandbox = ShellSandboxSettings.getInstance().useSandbox
        // The request carries the command, dialect and directory; its bypassSandbox flag is read
        // later to decide whether wrapping applies.
        val permissionRequest =
            SharedPermissions.EXECUTE_PERMISSION.request(args.command, shellDialect, workDir)
        // A rejection records Rejected on the payload and returns ERR_USER_REJECTED_PROPOSAL
        // before any document is saved or process started.
        val permissionGranted = context.isPermissionApproved(step, permissionRequest)
        if (!permissionGranted) {
            step.updatePayload {
                (it as RunShellCommandPayload).setApprovalStatus(
                    UserApprovalProvider.ApprovalStatus.Rejected)
            }
            return Response.error(
                "User did not approve running that command",
                ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
            )
        } else {
            // approvalStatus falls back to ManuallyApproved when calculateApprovalStatus gives
            // null. The rationale is taken only if the last recorded permission decision is an
            // Approved one; otherwise it becomes null.
            step.updatePayload {
                (it as RunShellCommandPayload).run {
                    setApprovalStatus(
                        calculateApprovalStatus()
                            ?: UserApprovalProvider.ApprovalStatus.ManuallyApproved)
                    approvalRationale =
                        (permissions.lastOrNull()?.decision as? PermissionDecision.Approved)
                            ?.rationale
                }
            }
        }
        val bypassSandbox = permissionRequest.bypassSandbox

        // Commit and save all documents to disk before the command runs.
        withContext(Dispatchers.EDT) {
            // PSI changes are committed before documents are saved, so the command sees the
            // editor's current contents on disk; both calls must run on the EDT.
            PsiDocumentManager.getInstance(context.project).commitAllDocuments()
            FileDocumentManager.getInstance().saveAllDocuments()
        }
        // Take a snapshot of the files we know about so we can track which ones changed later.
        val tracker = context.documentTracker
        // Taken before the command runs; recordResults later compares against it to find files the
        // command changed.
        val documentSnapshot = withContext(Dispatchers.IO) { tracker.takeSnapshot() }

        // Commands are always run through a PTY.
        @Suppress("KotlinConstantConditions")
        val interactive = args.interactive || true

        // Now that we've taken a snapshot, let's go ahead and mark the step as "in-progress."
        step.updatePayload { (it as RunShellCommandPayload).setStatus(Status.Waiting) }

        // Create a temporary file that the command writes the pids of its spawned sub-processes
        // to, so they can be reported back afterwards.
        val pidFile = withContext(Dispatchers.IO) { createPidFile(useSandbox = useSandbox) }

        // A zero or negative timeout means no limit, for example 0 becomes Long.MAX_VALUE. The
        // limit is applied only on the non-interactive wait path below.
        val timeoutMillis = args.timeoutMillis.takeIf { it > 0 } ?: Long.MAX_VALUE

        // The same payload object that cancellation reads, so currentProcess and isStopped written
        // through it are seen by the stop path.
        val payload = step.payload as RunShellCommandPayload
        try {
            // Build the command line, wrapped in the sandbox if needed.
            payload.ranInSandbox = useSandbox && !bypassSandbox
            // A sandboxed run keeps the bare shell name rather than probing /bin and /usr/bin.
            val (processArgs, errorResponse) =
                createProcessArgs(
                args.command,
                pidFile,
                usePty = interactive,
                resolveShellPath = !payload.ranInSandbox
            )

            // Returning here still runs the outer finally, so the pid file is removed.
            if (errorResponse != null) return errorResponse
            // Paths the sandboxed command may write to; listOfNotNull drops the pid file when none
            // was created, as on Windows.
            val permittedPaths = listOfNotNull(pidFile, context.sessionStorage.root.toFile())
            val finalArgs =
                if (payload.ranInSandbox) {
                    // The sandbox receives the unwrapped argv plus the working directory, the
                    // writable paths, the project root and the permission checker, and returns the
                    // argv actually executed.
                    ShellSandboxType.wrapCommand(
                        processArgs,
                        workDirFile,
                        permittedPaths,
                        context.project.basePath?.let { File(it) },
                        context.permissionChecker,
                        interactive = interactive
                    )
                } else {
                    processArgs
                }

            val process: Process =
                withContext(Dispatchers.IO) {
                    if (interactive) {
                        // A PTY child gets the IDE's full environment and merges stdout and stderr
                        // into one stream.
                        PtyProcessBuilder(finalArgs)
                            .apply { if (workDir != null) setDirectory(workDir) }
                            .setEnvironment(System.getenv())
                            .start()
                    } else {
                        // A plain ProcessBuilder inherits the environment by default and keeps
                        // stderr separate.
                        ProcessBuilder(*finalArgs)
                            .apply { if (workDir != null) directory(File(workDir)) }
                            .start()
                    }
                }
            // Stored before the stop check, so a stop from this point on can reach the process
            // through the payload.
            payload.currentProcess = process
            // Support stopping even if the user clicked stop right before we started.
            if (payload.isStopped()) {
                // Covers a stop requested while the process was being started; the normal wait
                // below then returns promptly.
                process.destroy()
            }

            // Used as the process group id in the result and filtered out of the background pid
            // list.
            val processPid =
                if (process is PtyProcess) {
                    process.pid()
                } else {
                    process.pid()
                }

            var stdout = ""
            var stderr = ""

            // Start a job to read the processes stdout and stderr. Used in non-interactive mode in
            // case the process writes a lot to stdout and stderr because the buffers can only hold
            // so much data and then the system just blocks the process until the data is read.
            val exitCode: Int? =
                try {
                    // The readers are children of this scope, so the scope cannot finish until
                    // they end. The finally block cancels them and closes their streams for that
                    // reason.
                    coroutineScope {
                        // Built from args.interactive, so keystrokes from the terminal reach the
                        // process only when the caller asked for interactive mode.
                        val tty = PtyRelay(createTtyConnector(process, args.interactive))
                        // Exposes the relay so the terminal view can read output and send input
                        // while the command runs.
                        step.updatePayload { (it as RunShellCommandPayload).setTtyConnector(tty) }

                        val stdoutClean = StringBuilder()
                        val stderrClean = StringBuilder()

                        // For a PTY process this one stream carries both stdout and stderr.
                        val stdoutJob = launch(Dispatchers.IO) {
                            drainStream(process.inputStream, stdoutClean, tty, coroutineContext.job)
                        }
                        // Only a plain process has a separate stderr to drain; with a PTY it is
                        // already merged into stdout.
                        val stderrJob =
                            if (process !is PtyProcess) {
                                launch(Dispatchers.IO) {
                                    drainStream(
                                        process.errorStream,
                                        stderrClean,
                                        tty,
                                        coroutineContext.job
                                    )
                                }
                            } else {
                                null
                            }

                        try {
                            // In interactive mode we just wait until the process completes.
                            val result =
                                if (args.interactive) {
                                    // Interactive commands are awaited without a timeout.
                                    process.awaitExit()
                                } else {
                                    // In non-interactive mode it's possible the command lingers
                                    // without actually finishing. So we wait until it completes or
                                    // the timeout is hit.
                                    withTimeoutOrNull(timeoutMillis) { process.awaitExit() }
                                }

                            // A null result means the timeout elapsed, so the process is killed
                            // and null flows out as exitCode.
                            if (result == null) {
                                // In case of timeout, the process didn't actually finish itself,
                                // so stop it.
                                withContext(Dispatchers.IO) { process.destroyForcibly() }
                            }

                            // After the process completes, give stdout/stderr half a second to
                            // be drained.
                            withTimeoutOrNull(500) {
                                // Readers may still hold buffered output after exit; after 500 ms
                                // the code moves on with whatever has been collected.
                                stdoutJob.join()
                                stderrJob?.join()
                            }

                            // And finally convert the streams to strings for the agent to consume.
                            stdout = synchronized(stdoutClean) { stdoutClean.toString() }
                            stderr = synchronized(stderrClean) { stderrClean.toString() }
                            result
                        } finally {
                            // NonCancellable lets the cleanup finish even when the caller is
                            // cancelled. drainStream checks job.isActive only between reads, so
                            // closing the streams makes a blocked read throw IOException and end
                            // the reader.
                            withContext(NonCancellable + Dispatchers.IO) {
                                stdoutJob.cancel()
                                stderrJob?.cancel()
                                runCatching { process.inputStream.close() }
                                runCatching { process.errorStream.close() }
                                // Posts the end-of-stream marker, so the terminal's reader returns
                                // -1 once the queued output is consumed.
                                tty.close()
                            }
                        }
                    }
                } finally {
                    @Suppress("USELESS_CAST")
                    if ((payload.currentProcess as? Process)?.isAlive == true) {
                        withContext(NonCancellable + Dispatchers.IO) { process.destroyForcibly() }
                    }
                }

            // Only the timeout path yields null. For example, 1500 ms is shown as "1.5" seconds
            // and 30000 ms as "30".
            if (exitCode == null) {
                // Timeout.
                val timeoutSeconds = args.timeoutMillis / 1000.0
                val timeoutStr =
                    if (timeoutSeconds == timeoutSeconds.toInt().toDouble())
                        timeoutSeconds.toInt().toString()
                    else timeoutSeconds.toString()
                return Response.error(
                    "Command " +
                        if (args.timeoutMillis > 0) {
                            "timed out after $timeoutStr seconds."
                        } else {
                            "timed out."
                        },
                    ToolExecutionStatus.ERROR_OCCURRED
                )
            }

            // Recalculate the file snapshot to figure out what files were changed.
            withContext(Dispatchers.IO) { tracker.recordResults(documentSnapshot) }

            // Collect a list of background process pids so the agent can clean those up.
            val backgroundPids =
                withContext(Dispatchers.IO) { getBackgroundPids(pidFile, processPid) }

            // At this point the process is considered successful regardless whether it returned
            // 0 or not because we actually got to run it.
            val status = if (payload.isStopped()) Status.Interrupted else Status.Finished
            // A stop that arrived after the process had started still yields Interrupted rather
            // than Finished.
            step.updatePayload { (it as RunShellCommandPayload).setStatus(status) }

            // Figure out how the exit code is presented to the agent and chop off ANSI escape
            // sequences from stdout, as typically those are control characters that don't do
            // anything interesting for the agent anyway.
            val shell = args.shell.ifBlank { if (SystemInfo.isWindows) "powershell" else "bash" }
            // Blank shells default the same way as in createProcessArgs, so this agrees with the
            // shell actually used.
            val isPosixShell = listOf("bash", "sh").contains(shell.lowercase())
            // For bash or sh, codes 129 to 255 are reported as a signal number, not an exit code.
            // For example, 137 gives exitCode null and errorCode 9, while 1 gives exitCode 1 and
            // errorCode null.
            val (resultExitCode, resultErrorCode) =
                if (isPosixShell && exitCode in 129..255) {
                    null to (exitCode - 128)
                } else {
                    exitCode to null
                }
            step.updatePayload {
                (it as RunShellCommandPayload).setExitCode(
                    formatExitStatus(resultExitCode, resultErrorCode))
            }
            // In PTY mode, carriage-return overwrites are collapsed before ANSI sequences are
            // stripped. The text is then trimmed, middle-truncated and replaced by "(empty)" if
            // nothing is left.
            val stdoutFormatted =
                (if (interactive) stdout.collapseCarriageReturns().stripAnsi() else stdout)
                    .trim()
                    .truncateMiddle()
                    .ifBlank { "(empty)" }
            // In PTY mode stderr was never collected separately, so it is labelled as part of
            // stdout.
            val stderrFormatted =
                if (interactive) "(captured in stdout)"
                else stderr.trim().truncateMiddle().ifBlank { "(empty)" }

            // Add a hint about sandbox restrictions or about built-in tools that fit the command
            // better.
            val hint =
                createHint(args.command, args.shell, payload.ranInSandbox, resultExitCode, resultErrorCode, stdout, stderr)

            // The directory shows the caller's value, "(root)" when none was given and the project
            // has a base path, or "(unknown)" otherwise. Absent codes and pids are given as
            // "(none)".
            val result =
                RunShellCommandResult(
                commandLine = args.command,
                directory =
                    if (args.directory.isNotBlank()) args.directory
                    else if (context.project.basePath != null) "(root)"
                    else "(unknown)",
                stdout = stdoutFormatted,
                stderr = stderrFormatted,
                "(none)",
                exitCode = resultExitCode?.toString() ?: "(none)",
                errorCode = resultErrorCode?.toString() ?: "(none)",
                descendantProcesses =
                    if (backgroundPids.isNullOrEmpty()) "(none)"
                    else backgroundPids.joinToString(", "),
                processGroupPgid = if (processPid != -1L) processPid.toString() else "(none)",
                sandboxed = payload.ranInSandbox,
                hint = hint
            )

            val resultJson = GsonBuilder().setPrettyPrinting().create().toJson(result)
            // The UI output is the formatted stdout, not the full JSON result.
            step.updatePayload { (it as RunShellCommandPayload).output = stdoutFormatted }
            // A stopped command still returns its JSON, but with TOOL_EXECUTION_INTERRUPTED, which
            // run does not mark as Failed.
            return if (status == Status.Finished) {
                Response.success(resultJson)
            } else {
                Response.error(resultJson, ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED)
            }
        } finally {
            // Ensure the pid file is deleted.
            withContext(NonCancellable + Dispatchers.IO) { pidFile?.delete() }
        }
    }

    /**
     * Reads UTF-8 text in 1024-char chunks until end of stream, job inactivity or an IOException
     * from a closed stream. Every chunk goes to the relay, but only about the first MiB is kept
     * for the agent. For example, at length 1,048,000 a 1024-char read brings it to 1,049,024, the
     * marker is appended once, and later chunks are relayed only.
     */
    private fun drainStream(
        inputStream: InputStream,
        cleanOutput: StringBuilder,
        relay: PtyRelay,
        job: Job
    ) {
        val reader = InputStreamReader(inputStream, Charsets.UTF_8)
        val buffer = CharArray(1024)
        try {
            while (job.isActive) {
                val read = reader.read(buffer)
                if (read <= 0) return
                // Only the first megabyte of output is kept for the agent.
                synchronized(cleanOutput) {
                    if (cleanOutput.length < MAX_OUTPUT_SIZE) {
                        cleanOutput.appendRange(buffer, 0, read)
                        if (cleanOutput.length >= MAX_OUTPUT_SIZE) {
                            cleanOutput.append("\n... output truncated due to size limits ...\n")
                        }
                    }
                }
                // Copied because the buffer is reused by the next read.
                relay.receive(buffer.copyOfRange(0, read))
            }
        } catch (e: IOException) {
            // The stream was closed; stop draining.
        }
    }

    /**
     * Builds the argv for the chosen shell, or an empty array with an error response when the
     * shell is unsupported. For example, non-interactive bash with a pid file and command ls runs:
     * export PAGER=cat; { ls, newline, } < /dev/null; __code=$?; pgrep -P $$ | grep -v -w $$ >
     * 'pidfile' 2>&1; exit $__code.
     */
    @Suppress("ReturnCount", "LongMethod")
    internal suspend fun createProcessArgs(
        cli: String,
        tempFile: File?,
        usePty: Boolean,
        resolveShellPath: Boolean = true
    ): Pair<Array<String>, Response?> {
        val command = cli.trim()
        // With no shell given, the default is powershell on Windows and bash elsewhere.
        val shellArg = args.shell.ifBlank { if (SystemInfo.isWindows) "powershell" else "bash" }
        // Keep non-interactive commands from waiting on stdin.
        val redirect =
            if (!args.interactive) {
                // stdin comes from the null device for cmd and POSIX shells; PowerShell gets no
                // redirect.
                when (shellArg.lowercase()) {
                    "powershell" -> ""
                    "cmd" -> " < NUL"
                    else -> " < /dev/null"
                }
            } else {
                ""
            }
        // Keep non-interactive commands from opening pagers or editors.
        val envPrefix =
            if (!args.interactive && !SystemInfo.isWindows) {
                // Matches git as a whole word anywhere in the command, in any case, so git-related
                // variables are added even when git appears only inside arguments.
                val gitSettings =
                    if (Regex("\\bgit\\b", RegexOption.IGNORE_CASE).containsMatchIn(command)) {
                        " export GIT_PAGER=cat; export GIT_EDITOR=true;"
                    } else {
                        ""
                    }
                "export PAGER=cat;" + gitSettings + " "
            } else {
                ""
            }
        // The newline before the closing brace keeps a trailing # comment in the command from
        // swallowing the brace. Saving $? and exiting with it makes the pgrep step invisible in
        // the reported exit code.
        val commandToExecute =
            if (tempFile != null && !SystemInfo.isWindows) {
                // Write the pids of remaining child processes to the pid file and keep the
                // command's exit code.
                val pgrepCmd = if (args.interactive) "pgrep -g 0" else "pgrep -P \$\$"
                // Single-quote escaping for the shell: each ' in the path becomes '\'' so the
                // quoted path stays one word.
                val pidFilePath = "'" + tempFile.absolutePath.replace("'", "'\\''") + "'"
                envPrefix + "{ " + command + "\n }" + redirect + "; __code=\$?; " + pgrepCmd +
                    " | grep -v -w \$\$ > " + pidFilePath + " 2>&1; exit \$__code"
            } else {
                // Without a pid file, or on Windows, the command is run only with the prefix and
                // redirect.
                envPrefix + command + redirect
            }

        // Every Windows case returns here, so the POSIX shell checks below never apply on Windows.
        if (SystemInfo.isWindows) {
            return when (shellArg.lowercase()) {
                "powershell" -> {
                    val arguments = mutableListOf("powershell.exe")
                    if (!usePty) {
                        arguments.add("-NonInteractive")
                    }
                    // -EncodedCommand expects Base64 of UTF-16LE text, which avoids quoting the
                    // command for the Windows command line.
                    val encoded =
                        Base64.getEncoder()
                            .encodeToString(commandToExecute.toByteArray(Charsets.UTF_16LE))
                    arguments.add("-EncodedCommand")
                    arguments.add(encoded)
                    arguments.toTypedArray() to null
                }
                "cmd" -> arrayOf("cmd.exe", "/c", commandToExecute) to null
                else ->
                    emptyArray<String>() to
                        Response.error(
                            "Shell '$shellArg' is not supported on Windows",
                            ToolExecutionStatus.ERROR_OCCURRED
                        )
            }
        }

        // Unlike the Windows branch, this match is case-sensitive, so "Bash" is rejected.
        when (shellArg) {
            "sh", "zsh", "bash" -> {}
            else ->
                return emptyArray<String>() to
                    Response.error(
                        "Shell '$shellArg' is not supported",
                        ToolExecutionStatus.ERROR_OCCURRED
                    )
        }

        val shellPath =
            if (resolveShellPath) {
                // The first of /bin or /usr/bin that exists wins; otherwise the bare name is left
                // for PATH lookup.
                listOf("/bin/$shellArg", "/usr/bin/$shellArg").firstOrNull {
                    withContext(Dispatchers.IO) { File(it).exists() }
                } ?: shellArg
            } else {
                shellArg
            }
        val arguments = mutableListOf(shellPath)
        if (shellArg == "bash" || shellArg == "zsh") {
            // bash and zsh run as login shells so profile setup applies; sh gets only -c.
            arguments.add("-l")
        }
        arguments.add("-c")
        arguments.add(commandToExecute)
        return arguments.toTypedArray() to null
    }

    private fun getBackgroundPids(tempFile: File?, processGroupId: Long): List<Long>? {
        if (tempFile == null || !tempFile.exists()) return null
        @Suppress("TooGenericExceptionCaught")
        return try {
            tempFile.readLines().mapNotNull { line ->
                line.trim().toLongOrNull()?.takeIf { it != processGroupId && it != 0L }
            }
        } catch (e: Exception) {
            null
        } finally {
            tempFile.delete()
        }
    }

    /**
     * No pid file on Windows. With the sandbox on, the file is created in the project's .idea
     * directory if present, else the project root, else the default temp directory when there is
     * no base path. An IOException there falls back to the default temp directory.
     */
    private fun createPidFile(useSandbox: Boolean): File? {
        return when {
            SystemInfo.isWindows -> null
            useSandbox -> {
                val root = context.project.basePath
                val dir =
                    if (root != null) {
                        val ideaDir = File(root, ".idea")
                        if (ideaDir.exists() && ideaDir.isDirectory) {
                            ideaDir
                        } else {
                            File(root)
                        }
                    } else {
                        null
                    }
                @Suppress("TooGenericExceptionCaught")
                try {
                    File.createTempFile("shell_pids", ".tmp", dir)
                } catch (e: IOException) {
                    File.createTempFile("shell_pids", ".tmp")
                }
            }
            else -> File.createTempFile("shell_pids", ".tmp")
        }
    }

    /**
     * Output is never read through this connector; PtyRelay supplies it. Writes, resizes and
     * liveness go straight to the process.
     */
    private fun createTtyConnector(process: Process, interactive: Boolean): TtyConnector {
        // Connects the terminal view to the process; input is only forwarded in interactive mode.
        return object : TtyConnector {
            // Output is relayed by PtyRelay rather than read here.
            override fun read(buf: CharArray, offset: Int, length: Int): Int = -1

            /**
             * Input from the terminal is discarded unless interactive, so non-interactive commands
             * keep their null-device stdin.
             */
            override fun write(bytes: ByteArray) {
                if (interactive) {
                    process.outputStream.write(bytes)
                    process.outputStream.flush()
                }
            }

            override fun write(string: String) = write(string.toByteArray(Charsets.UTF_8))

            override fun isConnected(): Boolean = process.isAlive

            override fun resize(termSize: TermSize) {
                if (process is PtyProcess) {
                    // Only a PTY has a window size; resizes for plain processes are ignored.
                    process.winSize = WinSize(termSize.columns, termSize.rows)
                }
            }

            override fun waitFor(): Int = process.waitFor()

            override fun ready(): Boolean = false

            override fun getName(): String = "Shell"

            override fun close() {
                process.destroy()
            }
        }
    }

    // Buffers output chunks in a bounded blocking queue, so the terminal reads them at its own
    // pace, separately from the jobs that drain the process streams.
    private class PtyRelay(private val delegate: TtyConnector) : TtyConnector by delegate {
        /**
         * Marks end of stream by identity (===), so a zero-length chunk passed to receive is still
         * treated as data.
         */
        private val poisonPill = CharArray(0)
        /**
         * Holds at most 1000 chunks, so a slow terminal bounds memory instead of blocking the
         * drainers for long.
         */
        private val queue = LinkedBlockingQueue<CharArray>(1_000)
        /**
         * The chunk read has only partly copied out, with pendingOffset as the next unread index.
         */
        private var pendingChunk: CharArray? = null
        private var pendingOffset = 0
        /**
         * Written by close and read by receive, which may run on different threads.
         */
        @Volatile private var closed = false

        /**
         * Chunks arriving after close are ignored. A full queue is waited on for up to 100 ms,
         * after which the chunk is dropped from the terminal only; the agent's buffer already has
         * it.
         */
        fun receive(chars: CharArray) {
            if (closed) return
            @Suppress("TooGenericExceptionCaught")
            try {
                if (!queue.offer(chars, 100, TimeUnit.MILLISECONDS)) {
                    // The chunk is dropped if the queue is still full after 100ms.
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        /**
         * Stays connected after the process exits while a partial chunk or real queued data
         * remains, so the terminal shows trailing output before seeing the end.
         */
        override fun isConnected(): Boolean {
            if (!closed && delegate.isConnected()) return true
            if (pendingChunk != null) return true
            val next = queue.peek()
            return next != null && next !== poisonPill
        }

        /**
         * Blocks for the next chunk and copies at most len chars, carrying the rest over to the
         * next call. For example, a 3000-char chunk read with len 1024 returns 1024, 1024, then
         * 952.
         */
        override fun read(buf: CharArray, offset: Int, len: Int): Int {
            var chunk = pendingChunk
            if (chunk == null) {
                @Suppress("TooGenericExceptionCaught")
                try {
                    chunk = queue.take()
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // Report end of stream when interrupted.
                    return -1
                }
                if (chunk === poisonPill) {
                    // The marker is put back so every later read also returns -1.
                    queue.offer(poisonPill)
                    return -1
                }
                pendingChunk = chunk
                pendingOffset = 0
            }

            val available = chunk!!.size - pendingOffset
            val toCopy = minOf(available, len)
            System.arraycopy(chunk, pendingOffset, buf, offset, toCopy)
            pendingOffset += toCopy

            if (pendingOffset >= chunk.size) {
                pendingChunk = null
            }
            return toCopy
        }

        override fun getName(): String = delegate.getName()

        @Suppress("DEPRECATION")
        override fun init(q: Questioner?): Boolean = delegate.init(q)

        @Suppress("DEPRECATION")
        override fun resize(termWinSize: Dimension) = delegate.resize(termWinSize)

        @Suppress("DEPRECATION")
        override fun resize(termWinSize: Dimension?, pixelSize: Dimension?) =
            delegate.resize(termWinSize, pixelSize)

        override fun resize(termWinSize: TermSize) = delegate.resize(termWinSize)

        override fun write(bytes: ByteArray) = delegate.write(bytes)

        override fun write(string: String) = delegate.write(string)

        override fun waitFor(): Int = delegate.waitFor()

        /**
         * True only when data can be returned without blocking on the queue.
         */
        override fun ready(): Boolean = queue.isNotEmpty() || pendingChunk != null

        /**
         * Does not call delegate.close, so closing the relay stops output but leaves the process
         * to the handler's own cleanup.
         */
        override fun close() {
            closed = true
            // Drops the oldest chunks until the marker fits, so the end of stream is always
            // delivered even to a full queue.
            while (!queue.offer(poisonPill)) {
                // Drop the oldest chunk to make room for the poison pill.
                queue.poll()
            }
        }
    }

    companion object {
        /**
         * When useSandbox is set and the run shows a failure sign, the sandbox note wins. A
         * failure sign is a nonzero exit, a signal, or a host-resolution or permission error in
         * the output. Otherwise a reminder lists built-in tools for the detected commands, or null
         * if there are none. For example, "cat a" gives: prefer `read_file` over
         * `run_shell_command("cat ...")`.
         */
        @VisibleForTesting
        @Suppress("CyclomaticComplexMethod", "LongMethod")
        internal fun createHint(
            command: String,
            shell: String,
            useSandbox: Boolean,
            finalExitCode: Int?,
            signal: Int?,
            stdout: String,
            stderr: String
        ): String? {
            fun containsSandboxError(output: String) =
                "Could not resolve host:" in output ||
                    ": Operation not permitted" in output

            return when {
                // && binds tighter than ||, so a non-null, nonzero exit code counts as one failure
                // sign on its own.
                useSandbox &&
                    (finalExitCode != null && finalExitCode != 0 ||
                        signal != null ||
                        containsSandboxError(stdout) ||
                        containsSandboxError(stderr)) -> {
                    "NOTE: This command ran under a sandbox which may have denied file or " +
                        "network access, so it's possible that the command failed or operated " +
                        "differently due to that!"
                }
                else -> {
                    val builtins = findBuiltinTools(command, shell)
                    if (builtins.isNotEmpty()) {
                        "REMINDER: You are strongly encouraged to use built-in tools instead of " +
                        "shell commands for these types of operations whenever possible; " +
                        builtins.joinToString(", ") { (command, tools) ->
                            "prefer ${tools.joinToString(" or ") { tool -> "`$tool`" }} over " +
                                "`run_shell_command(\"$command ...\")`"
                        }
                    } else {
                        null
                    }
                }
            }
        }

        /**
         * Splits the command into separate commands and tokenizes each with the shell's dialect.
         * Leading VAR=value assignments are skipped and the lowercased base command is mapped to
         * tool names. Flag checks such as "-i" match whole tokens anywhere, so -i.bak does not
         * count. Duplicates are removed, so "cat a; cat b" gives one pair.
         */
        @VisibleForTesting
        internal fun findBuiltinTools(
            command: String,
            shell: String
        ): List<Pair<String, List<String>>> {
            val result = mutableListOf<Pair<String, List<String>>>()
            val shellDialect = ShellDialect.fromName(shell)
            val commands = ShellCommandParser.parse(command, shellDialect)
            for (cmd in commands) {
                val tokens = ShellCommandParser.tokenize(cmd, shellDialect)
                if (tokens.isEmpty()) continue

                // Skip environment variable assignments like NODE_ENV=test
                val firstTokenIndex = ShellCommandParser.skipAssignments(tokens, shellDialect)
                // A command made only of assignments has no base command and is skipped.
                if (firstTokenIndex >= tokens.size) continue

                val baseCommand = tokens[firstTokenIndex].lowercase()
                when (baseCommand) {
                    "sed" -> {
                        if ("-i" in tokens) {
                            result.add(
                                baseCommand to
                                    listOf(
                                        "multi_replace_file_content",
                                        "replace_file_content",
                                        "write_file"
                                    )
                            )
                        } else if ("-n" in tokens) {
                            result.add(baseCommand to listOf("read_file"))
                        }
                    }
                    "perl" -> {
                        if ("-i" in tokens) {
                            result.add(
                                baseCommand to
                                    listOf(
                                        "multi_replace_file_content",
                                        "replace_file_content",
                                        "write_file"
                                    )
                            )
                        }
                    }
                    "awk" -> {
                        result.add(
                            baseCommand to
                                listOf(
                                    "multi_replace_file_content",
                                    "replace_file_content",
                                    "write_file"
                                )
                        )
                    }
                    "find" -> {
                        result.add(baseCommand to listOf("find_files", "code_search"))
                    }
                    "grep" -> {
                        result.add(baseCommand to listOf("find_declaration", "find_usages", "grep"))
                    }
                    "ls", "dir" -> {
                        result.add(baseCommand to listOf("list_files"))
                    }
                    "cat", "head", "tail" -> {
                        result.add(baseCommand to listOf("read_file"))
                    }
                    "cp", "touch" -> {
                        result.add(baseCommand to listOf("write_file"))
                    }
                    "gradle", "./gradlew", "gradlew" -> {
                        // "sync" may appear as any token, not only as the first argument.
                        if ("sync" in tokens) {
                            result.add(baseCommand to listOf("gradle_sync"))
                        } else {
                            result.add(baseCommand to listOf("gradle_build"))
                        }
                    }
                    "adb" -> {
                        // The subcommand must directly follow adb, so "adb -s X pull" adds
                        // nothing.
                        if (firstTokenIndex + 1 < tokens.size) {
                            when (tokens[firstTokenIndex + 1]) {
                                "pull" -> result.add("adb pull" to listOf("adb_pull"))
                                "shell" -> {
                                    if (
                                        firstTokenIndex + 2 < tokens.size &&
                                            tokens[firstTokenIndex + 2] == "input"
                                    ) {
                                        result.add(
                                            "adb shell input" to listOf("adb_shell_input")
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Checked on the raw command text, so any > including >> counts. "cat a > b"
                // therefore yields both a read_file and a write_file suggestion for cat.
                if (cmd.contains(">") || cmd.contains(">>")) {
                    if (baseCommand in listOf("cat", "echo", "printf")) {
                        result.add(baseCommand to listOf("write_file"))
                    }
                }
            }
            return result.distinct()
        }
    }
}
