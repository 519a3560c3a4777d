package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.permissions.ExecutePermission.MatchResult
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation
import com.intellij.openapi.project.Project
import java.io.File

/**
 * Recognises commands that are safe to run without asking: commands that only print, read-only
 * commands on files the agent may read, and file commands (`mkdir`, `cp`, `rm`, ...) on files
 * the user already allowed.
 */
object SafeCommandMatcher {
  /** The flags a command takes before its subcommand, with and without a value. */
  class FlagSpec(
    private val flags: Set<String>,
    private val flagsWithValue: Set<String>,
    /** True if a `--` after the flags is allowed, and skipped. */
    val acceptsDoubleDash: Boolean,
  ) {
    /** Returns the index of the first token from [start] that is not one of these flags. */
    fun skipFlags(tokens: List<String>, start: Int, shellDialect: ShellDialect): Int {
      var i = start
      while (i < tokens.size) {
        val token = tokens[i]
        i += when {
          token == "--" -> return if (acceptsDoubleDash) i + 1 else i
          token in flags -> 1
          token in flagsWithValue -> 2
          flagsWithValue.any { token.startsWith("$it=") } -> 1
          else -> return i
        }
      }
      return minOf(i, tokens.size)
    }
  }

  val GIT_GLOBAL_FLAG_SPEC =
    FlagSpec(
      setOf("-p", "--paginate", "-P", "--no-pager", "--no-replace-objects", "--literal-pathspecs",
            "--glob-pathspecs", "--noglob-pathspecs", "--icase-pathspecs", "--no-optional-locks", "--bare"),
      setOf("-C", "--git-dir", "--work-tree", "--namespace"),
      acceptsDoubleDash = false,
    )
  val ADB_GLOBAL_FLAG_SPEC =
    FlagSpec(setOf("-a", "-d", "-e"), setOf("-s", "-t", "-H", "-P", "-L"), acceptsDoubleDash = false)
  val ENV_SPEC =
    FlagSpec(setOf("-i", "--ignore-environment", "-0", "--null", "-"), setOf("-u", "--unset"), acceptsDoubleDash = true)
  val XARGS_SPEC =
    FlagSpec(
      setOf("-0", "--null", "-r", "--no-run-if-empty", "-t", "--verbose", "-x", "--exit"),
      setOf("-n", "--max-args", "-L", "--max-lines", "-I", "-d", "--delimiter", "-P", "--max-procs",
            "-s", "--max-chars", "-E"),
      acceptsDoubleDash = true,
    )

  /** adb subcommands that change nothing on the device (`shell` only for read-only commands). */
  val SAFE_ADB_SUBCOMMANDS =
    setOf("devices", "version", "help", "get-state", "get-serialno", "get-devpath", "logcat", "shell")

  private val PRINT_ONLY_COMMANDS =
    setOf("echo", "printf", "pwd", "whoami", "id", "date", "uname", "hostname", "true", "false", "which",
          "where", "sleep", "seq", "expr", "test", "[", "printenv", "env", "nproc", "arch", "uptime", "df",
          "free", "ps", "clear", "cls", "basename", "dirname", "popd", "tr", "ver", "write-output",
          "write-host", "get-location")
  private val CD_COMMANDS = setOf("cd", "chdir", "pushd", "sl", "set-location", "push-location")
  private val READ_COMMANDS =
    setOf("cat", "head", "tail", "wc", "ls", "dir", "tree", "file", "stat", "du", "diff", "cmp", "sort",
          "uniq", "nl", "od", "hexdump", "xxd", "strings", "md5sum", "sha1sum", "sha256sum", "shasum",
          "realpath", "readlink", "tac", "rev", "column", "comm", "paste", "fold", "cut", "more", "less",
          "get-content", "gc", "get-childitem", "gci", "find")
  private val PATTERN_READ_COMMANDS = setOf("grep", "egrep", "fgrep", "rg", "jq", "findstr", "select-string")
  private val NAME_LISTING_COMMANDS = setOf("find", "ls", "dir", "tree", "du", "get-childitem", "gci")
  private val LINE_FILTERS = setOf("sort", "uniq", "head", "tail", "grep", "egrep", "fgrep", "rg", "cat")
  private val VALUE_FLAGS =
    mapOf(
      "head" to setOf("-n", "-c"), "tail" to setOf("-n", "-c"), "sort" to setOf("-k", "-t", "-S", "-T"),
      "cut" to setOf("-d", "-f", "-c", "-b"), "od" to setOf("-t", "-N", "-j", "-A"), "fold" to setOf("-w"),
      "xxd" to setOf("-l", "-s", "-c", "-g"), "strings" to setOf("-n"), "du" to setOf("-d"),
      "tree" to setOf("-L", "-I", "-P"), "grep" to setOf("-e", "-m", "-A", "-B", "-C"),
      "egrep" to setOf("-e", "-m", "-A", "-B", "-C"), "fgrep" to setOf("-e", "-m", "-A", "-B", "-C"),
      "rg" to setOf("-e", "-m", "-A", "-B", "-C", "-g", "-t", "-T", "-j"), "mkdir" to setOf("-m"),
      "touch" to setOf("-t", "-d", "-r"),
    )
  private val READ_ONLY_GIT_SUBCOMMANDS =
    setOf("status", "log", "diff", "show", "blame", "ls-files", "ls-tree", "rev-parse", "describe",
          "shortlog", "grep", "cat-file", "rev-list", "merge-base", "name-rev", "show-ref", "whatchanged",
          "count-objects", "version")
  private val READ_ONLY_DEVICE_COMMANDS = setOf("getprop", "dumpsys", "pm list", "wm size", "wm density", "settings get")
  private val FIND_ACTIONS = setOf("-exec", "-execdir", "-ok", "-okdir", "-delete", "-fprint", "-fprint0", "-fprintf", "-fls")

  /** Files a command touches, by what it does to them. */
  private class FileUse(
    val read: List<String> = emptyList(),
    val write: List<String> = emptyList(),
    val delete: List<String> = emptyList(),
    val rename: List<String> = emptyList(),
    /** True if the command prints the names of files under [read]. */
    val listsNames: Boolean = false,
    /** True if the command reads names from standard input and passes them on. */
    val filtersInput: Boolean = false,
  )

  /**
   * Returns [MatchResult.NONE] unless [part] is known to be safe: then Approved when every file it
   * touches is allowed, Denied when one is denied, and Ask with the missing file permissions as
   * the suggested request otherwise. Nothing is approved unless [redirectionsAllowed].
   */
  fun isSafeOrAllowedByExistingPermissions(
    context: PermissionChecker.Context,
    part: String,
    shellDialect: ShellDialect,
    workDir: File?,
    pipingContext: MatchResult? = null,
    redirectionsAllowed: Boolean = true,
  ): MatchResult {
    if (!redirectionsAllowed) return MatchResult.NONE
    val tokens = ShellCommandParser.tokenize(part, shellDialect)
    val commandIdx = ShellCommandParser.skipAssignments(tokens, shellDialect)
    if (commandIdx >= tokens.size) return MatchResult.NONE
    val name = ShellUtils.normalizeCommandName(tokens[commandIdx], shellDialect).lowercase()
    val args = tokens.drop(commandIdx + 1).filterNot { ShellCommandParser.isRedirection(it, shellDialect) }

    if (name in CD_COMMANDS) {
      val newWorkDir = ExecutePermission.calculateNewWorkDir(tokens, shellDialect, workDir) ?: return MatchResult.NONE
      return MatchResult(PermissionDecision.Approved("Automatically approved because `$name` only changes the directory."), newWorkDir = newWorkDir)
    }
    if (name == "adb") return matchAdb(context, tokens, commandIdx, shellDialect)

    if (name == "xargs") {
      val nestedIdx = XARGS_SPEC.skipFlags(args, 0, shellDialect)
      val nestedName = args.getOrNull(nestedIdx)?.let { ShellUtils.normalizeCommandName(it, shellDialect).lowercase() }
      if (nestedName == null || (nestedName !in READ_COMMANDS && nestedName !in PATTERN_READ_COMMANDS)) return MatchResult.NONE
      val piped = pipingContext?.pipedFiles ?: return MatchResult.NONE
      val nested = fileUse(nestedName, args.drop(nestedIdx + 1), shellDialect) ?: return MatchResult.NONE
      val pipedWrites = if (nestedName == "uniq" || nestedName == "xxd") piped.map { it.path } else emptyList()
      return check(context, FileUse(read = nested.read, write = nested.write + pipedWrites), workDir, "`$nestedName` only reads files you allowed", piped)
    }
    val use = fileUse(name, args, shellDialect) ?: return MatchResult.NONE
    val result = check(context, use, workDir, "`$name` only reads or changes files you allowed")
    if (result.decision !is PermissionDecision.Approved) return result
    val pipedFiles =
      when {
        use.listsNames -> result.affectedFiles.orEmpty()
        use.filtersInput && use.read.isEmpty() -> pipingContext?.pipedFiles
        else -> null
      }
    return result.copy(pipedFiles = pipedFiles, affectedFiles = null)
  }

  /** Checks the file permissions [use] needs; [extraReads] are already absolute. */
  private fun check(
    context: PermissionChecker.Context,
    use: FileUse,
    workDir: File?,
    what: String,
    extraReads: List<File> = emptyList(),
  ): MatchResult {
    fun resolve(paths: List<String>): List<File>? = paths.map { resolveFileArgument(it, workDir) ?: return null }
    val requests = mutableListOf<FilePermissionRequest>()
    val files = mutableListOf<File>()
    fun add(paths: List<File>, operation: (File) -> FileOperation) {
      for (file in paths) {
        files += file
        requests += FilePermissionRequest.request(context, file, operation(file))
      }
    }
    val read = resolve(use.read) ?: return MatchResult.NONE
    val write = resolve(use.write) ?: return MatchResult.NONE
    val delete = resolve(use.delete) ?: return MatchResult.NONE
    val rename = resolve(use.rename) ?: return MatchResult.NONE
    add(read + extraReads) { if (it.isDirectory) FileOperation.LIST else FileOperation.READ }
    add(write) { FileOperation.WRITE }
    add(delete) { FileOperation.DELETE }
    add(rename) { FileOperation.RENAME }
    val decisions = requests.map { context.checker.getDecision(context, it) }
    decisions.firstOrNull { it is PermissionDecision.Denied || it is PermissionDecision.LockedByAdministrator }?.let {
      return MatchResult(it, affectedFiles = files)
    }
    val missing = requests.filterIndexed { i, _ -> decisions[i] !is PermissionDecision.Approved }
    if (missing.isNotEmpty()) {
      val suggested = if (missing.size == 1) missing[0] else requestAllOf(*missing.toTypedArray())
      return MatchResult(PermissionDecision.ASK, affectedFiles = files, suggestedRequest = suggested)
    }
    val rationale = if (files.isEmpty()) "the command only prints information" else what
    return MatchResult(PermissionDecision.Approved("Automatically approved because $rationale."), affectedFiles = files)
  }

  /** The files [name] touches given its [args], or null if the command is not known to be safe. */
  private fun fileUse(name: String, args: List<String>, shellDialect: ShellDialect): FileUse? {
    val positional = positionalArguments(args, VALUE_FLAGS[name].orEmpty())
    return when (name) {
      in PRINT_ONLY_COMMANDS ->
        if (name == "env" && args.isNotEmpty()) null else FileUse()
      "find" -> {
        if (args.any { it in FIND_ACTIONS }) return null
        val roots = args.takeWhile { !it.startsWith("-") && it != "(" && it != "!" }
        FileUse(read = roots.ifEmpty { listOf(".") }, listsNames = true)
      }
      "sort" -> {
        val output = args.indexOfFirst { it.startsWith("--output") || (it.startsWith("-") && !it.startsWith("--") && 'o' in it) }
        if (output >= 0) null else FileUse(read = positional, filtersInput = true)
      }
      "uniq" -> FileUse(read = positional.take(1), write = positional.drop(1).take(1), filtersInput = true)
      "tree" -> if (args.contains("-o")) null else FileUse(read = positional.ifEmpty { listOf(".") }, listsNames = true)
      "ls", "dir", "du", "get-childitem", "gci" -> FileUse(read = positional.ifEmpty { listOf(".") }, listsNames = true)
      "tr" -> FileUse()
      "xxd" -> FileUse(read = positional.take(1), write = positional.drop(1).take(1))
      in READ_COMMANDS -> FileUse(read = positional, filtersInput = name in LINE_FILTERS)
      in PATTERN_READ_COMMANDS -> {
        if (args.any { it == "-f" || it.startsWith("--file") || it == "--pre" || it.startsWith("--pre=") }) return null
        val patternGiven = args.any { it == "-e" || it.startsWith("--regexp") }
        val files = if (patternGiven) positional else positional.drop(1)
        val recursive = name == "rg" || args.any { it == "-r" || it == "-R" || it.startsWith("--recursive") || (it.startsWith("-") && !it.startsWith("--") && it.contains('r')) }
        val listsNames = args.any { it == "-l" || it == "-L" || it == "--files-with-matches" || it == "--files" }
        val onlyMatching = args.any { it == "-o" || it == "--only-matching" }
        FileUse(
          read = files.ifEmpty { if (recursive) listOf(".") else emptyList() },
          listsNames = listsNames,
          filtersInput = !onlyMatching && name in LINE_FILTERS,
        )
      }
      "git" -> gitFileUse(args, shellDialect)
      "mkdir", "md", "touch", "tee" -> if (positional.isEmpty()) null else FileUse(write = positional)
      "rm", "rmdir", "del", "erase" -> if (positional.isEmpty()) null else FileUse(delete = positional)
      "cp", "copy" -> if (positional.size < 2 || "-t" in args) null else FileUse(read = positional.dropLast(1), write = positional.takeLast(1))
      "mv", "move" -> if (positional.size < 2 || "-t" in args) null else FileUse(rename = positional.dropLast(1), write = positional.takeLast(1))
      "type" -> if (shellDialect == ShellDialect.SH) FileUse() else FileUse(read = positional)
      else -> null
    }
  }

  private fun gitFileUse(args: List<String>, shellDialect: ShellDialect): FileUse? {
    val subIdx = GIT_GLOBAL_FLAG_SPEC.skipFlags(args, 0, shellDialect)
    // Flags that move the repository, or write output files, leave the command to the user.
    if (args.take(subIdx).any { it.startsWith("-C") || it.startsWith("--git-dir") || it.startsWith("--work-tree") }) return null
    val sub = args.getOrNull(subIdx) ?: return null
    val rest = args.drop(subIdx + 1)
    if (rest.any { it.startsWith("--output") || it.startsWith("-O") || it.startsWith("--open-files-in-pager") || it == "--ext-diff" }) return null
    val readOnly =
      when (sub) {
        in READ_ONLY_GIT_SUBCOMMANDS -> true
        "branch" -> rest.all { it in setOf("-a", "-r", "-v", "-vv", "-l", "--list", "--all", "--remotes", "--show-current", "--verbose") }
        "tag" -> rest.isEmpty() || rest == listOf("-l") || rest == listOf("--list")
        "remote" -> rest.isEmpty() || rest == listOf("-v") || rest.firstOrNull() == "get-url"
        "stash" -> rest.firstOrNull() == "list" || rest.firstOrNull() == "show"
        "config" -> rest.firstOrNull() in setOf("--get", "--get-all", "--list", "-l", "--get-regexp")
        "reflog" -> rest.isEmpty() || rest.firstOrNull() == "show"
        else -> false
      }
    return if (readOnly) FileUse(read = listOf("."), listsNames = sub == "ls-files") else null
  }

  /** Read-only adb commands; `adb shell` ones also need device access to be allowed. */
  private fun matchAdb(context: PermissionChecker.Context, tokens: List<String>, commandIdx: Int, shellDialect: ShellDialect): MatchResult {
    val subIdx = ADB_GLOBAL_FLAG_SPEC.skipFlags(tokens, commandIdx + 1, shellDialect)
    val sub = tokens.getOrNull(subIdx)?.lowercase() ?: return MatchResult.NONE
    if (sub !in SAFE_ADB_SUBCOMMANDS) return MatchResult.NONE
    if (sub == "shell") {
      val shellCommand = tokens.drop(subIdx + 1)
      val readOnly = READ_ONLY_DEVICE_COMMANDS.any { safe -> shellCommand.take(safe.split(" ").size).joinToString(" ") == safe }
      if (!readOnly || shellCommand.any { ShellCommandParser.containsSpecialShellCharacters(it, ShellDialect.SH) }) return MatchResult.NONE
      val deviceAccess = context.checker.settings.getPermissionState(SharedPermissions.DEVICE_ACCESS)
      if (!SimplePermissionState.isApproved(deviceAccess)) return MatchResult.NONE
    }
    return MatchResult(PermissionDecision.Approved("Automatically approved because `adb $sub` only reads device information."))
  }

  /** The arguments that are not flags or flag values; everything after `--` counts. */
  private fun positionalArguments(args: List<String>, valueFlags: Set<String>): List<String> {
    val positional = mutableListOf<String>()
    var i = 0
    while (i < args.size) {
      val arg = args[i]
      when {
        arg == "--" -> return positional + args.drop(i + 1)
        arg in valueFlags -> i++
        !arg.startsWith("-") || arg == "-" -> if (arg != "-") positional += arg
      }
      i++
    }
    return positional
  }

  /** Resolves a file argument; globs that could reach `..` and expansions are not resolved. */
  private fun resolveFileArgument(path: String, workDir: File?): File? {
    if (path.split('/', '\\').any { it.startsWith(".") && it.any { c -> c in "*?[" } }) return null
    return toAbsolutePath(path, workDir)
  }

  /**
   * Resolves [path] against [workDir] and the home folder (`~`). Returns null for paths that use
   * variables or substitutions, or are relative while [workDir] is unknown.
   */
  fun toAbsolutePath(path: String, workDir: File?): File? {
    if (path.isEmpty() || path.any { it in "\$`%" }) return null
    val home = System.getProperty("user.home")
    val file =
      when {
        path == "~" -> File(home)
        path.startsWith("~/") || path.startsWith("~\\") -> File(home, path.substring(2))
        path.startsWith("~") -> return null
        File(path).isAbsolute || ShellUtils.isWindowsDriveLetter(path) || path.startsWith("/") -> File(path)
        workDir != null -> File(workDir, path)
        else -> return null
      }
    return file.toPath().normalize().toFile()
  }

  /** The files [command] may create, change or delete, for refreshing them after it ran. */
  fun findAllAffectedFiles(project: Project, command: String, shellDialect: ShellDialect, workDir: String?): List<File> {
    val files = mutableListOf<File>()
    var currentWorkDir = workDir?.let { File(it) } ?: project.basePath?.let { File(it) }
    for (part in ShellCommandParser.parse(command, shellDialect)) {
      val tokens = ShellCommandParser.tokenize(part.trim(), shellDialect)
      for (token in tokens) {
        val redirection = ShellCommandParser.getRedirectionResult(token, shellDialect) ?: continue
        if (redirection.isRead() || ShellCommandParser.isSafeRedirectionToken(token, shellDialect)) continue
        redirection.target?.let { toAbsolutePath(it, currentWorkDir) }?.let { files += it }
      }
      val commandIdx = ShellCommandParser.skipAssignments(tokens, shellDialect)
      val name = tokens.getOrNull(commandIdx)?.let { ShellUtils.normalizeCommandName(it, shellDialect).lowercase() }
      val args = tokens.drop(commandIdx + 1).filterNot { ShellCommandParser.isRedirection(it, shellDialect) }
      val use = name?.let { fileUse(it, args, shellDialect) }
      if (use != null) (use.write + use.delete + use.rename).mapNotNullTo(files) { toAbsolutePath(it, currentWorkDir) }
      ExecutePermission.calculateNewWorkDir(tokens, shellDialect, currentWorkDir)?.let { currentWorkDir = it }
    }
    return files.distinct()
  }

  private val GIT_OUTPUT_PATTERNS =
    listOf(
      Regex("^\\s*(?:modified|new file|deleted|renamed|copied|typechange|both modified):\\s+(.+)$"),
      Regex("^[ MADRCU?!]{2} (.+)$"),
      Regex("^\\s*(?:create|delete) mode \\d+ (.+)$"),
      Regex("^diff --git a/(.+) b/.+$"),
    )

  /** The paths named in the output of a git command, such as `git status` or `git commit`. */
  fun extractPathsFromGitOutput(output: String, workDir: String?): List<File> {
    val dir = workDir?.let { File(it) } ?: return emptyList()
    return output.lineSequence().flatMap { line ->
      val path = GIT_OUTPUT_PATTERNS.firstNotNullOfOrNull { it.find(line)?.groupValues?.get(1) } ?: return@flatMap emptySequence()
      path.split(" -> ").asSequence().map { File(dir, it.trim().removeSurrounding("\"")) }
    }.distinct().toList()
  }
}
