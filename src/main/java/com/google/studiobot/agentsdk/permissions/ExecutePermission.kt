/*
 * Decides whether a shell command the agent wants to run is denied, approved or must be confirmed,
 * by checking it against the stored allow and deny lists of command patterns. The request-level
 * match resolves the work directory, and the public match splits the command into parts and runs
 * matchPart on each. The work directory is carried forward through cd-like parts, and each part's
 * result is passed to the next as piping context. matchPart unwraps invocation commands such as
 * sudo or bash -c and recurses into them before falling back to pattern, redirection, danger and
 * SafeCommandMatcher checks. The nested request class reruns the same matching to build the
 * approval dialog, which can add uncovered subcommands to the allow list.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.permissions.PermissionDecision.Approved
import com.google.studiobot.agentsdk.sandbox.ShellSandboxSettings
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.util.SystemInfoRt
import java.io.File
import org.jetbrains.annotations.VisibleForTesting

/**
 * Permission for executing a shell command.
 */
open class ExecutePermission internal constructor(
  id: String,
  displayName: String,
  hint: String = "",
  icon: ToolIconEnum = ToolIconEnum.EXECUTE,
) : Permission(id, displayName, hint, icon) {

  /**
   * Used by the request class whenever the checker's settings hold no stored state for this
   * permission.
   */
  override val defaultState: ExecutePermissionState = ExecutePermissionState()

  /**
   * Any request that is not an ExecutePermissionRequest gets null, which is no decision from this
   * permission.
   */
  override fun match(context: PermissionChecker.Context, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    if (request !is ExecutePermissionRequest) return null
    val sandboxSettings = ShellSandboxSettings.getInstance()
    // With the sandbox on and confirmation skipping enabled, the command is approved before either
    // list is consulted, unless the request opted to bypass the sandbox. A disallowed command is
    // therefore also approved on this path.
    if (sandboxSettings.useSandbox && sandboxSettings.skipConfirmationInSandbox && !request.bypassSandbox) {
      return Approved("Automatically approved because the sandbox is enabled and the \"Don't require shell command confirmation\" setting is on.")
    }
    val executeState = state.toExecutePermissionState()
    val projectPath = context.project.basePath
    // A relative work directory is resolved against the project base path, so "app" under base
    // "/p" becomes "/p/app". Without a base path it stays relative, and later path resolution uses
    // it as is.
    val absoluteWorkDir = if (request.workDir != null && !request.workDir.isAbsolute) {
      if (projectPath != null) {
        File(projectPath, request.workDir.path)
      } else {
        request.workDir
      }
    } else {
      request.workDir
    }
    val result = match(context, executeState, request.command, request.shellDialect, absoluteWorkDir)
    
    // The suggestion is stored on the mutable request so that getApprovalOptions can later hand
    // the whole dialog to it. A null suggestion leaves any earlier value in place.
    result.suggestedRequest?.let {
      request.suggestedRequest = it
    }
    
    return result.decision
  }

  /**
   * Outcome of matching one part or a whole command. newWorkDir is the directory after a cd-like
   * part, affectedFiles are resolved redirection targets, and suggestedRequest is a further
   * permission, such as file access, whose approval would settle the command. rationale defaults
   * to the decision's own rationale.
   */
  data class MatchResult(
    val decision: PermissionDecision?,
    val newWorkDir: File? = null,
    val rationale: String? = decision?.rationale,
    val affectedFiles: List<File>? = null,
    val pipedFiles: List<File>? = null,
    val suggestedRequest: PermissionRequest? = null,
  ) {
    companion object {
      /**
       * An empty result with no decision. Callers treat its null decision as undecided, and at the
       * top level that means ASK.
       */
      val NONE = MatchResult(decision = null)
    }
  }

  /**
   * The whole-command evaluation. One denied part denies everything, any undecided or ASK part
   * makes the result ASK, and the command is approved only when every part was approved.
   */
  fun match(
    context: PermissionChecker.Context,
    state: ExecutePermissionState,
    fullCommand: String,
    shellDialect: ShellDialect,
    workDir: File?,
  ): MatchResult {
    val parts = splitCommand(fullCommand, shellDialect)
    // An empty or unparsable command yields no decision rather than an approval.
    if (parts.isEmpty()) return MatchResult.NONE

    val rationales = mutableListOf<String>()
    var currentWorkDir = workDir
    var needsUserApproval = false
    var lastResult: MatchResult? = null
    var suggestedRequest: PermissionRequest? = null

    for (untrimmedPart in parts) {
      val part = untrimmedPart.trim()
      val tokens = ShellCommandParser.tokenize(part, shellDialect)
      // The previous part's full result is passed in so SafeCommandMatcher can judge a part fed by
      // a pipe from it.
      val result = matchPart(context, state, part, tokens, shellDialect, currentWorkDir, pipingContext = lastResult)
      val decision = result.decision
      val newWorkDir = result.newWorkDir
      val partRationale = result.rationale
      val partSuggestedRequest = result.suggestedRequest

      // The first denied part ends the scan, so later parts are never evaluated and only this
      // part's rationale is reported.
      if (decision is PermissionDecision.Denied) {
        return MatchResult(decision = decision, rationale = partRationale)
      }

      if (partRationale != null) {
        rationales.add(partRationale)
      }

      // Null and ASK both count as needing the user, since only an explicit approval lets a part
      // through.
      if (decision == null || decision == PermissionDecision.ASK) {
        needsUserApproval = true
        if (partSuggestedRequest != null) {
          if (suggestedRequest == null) {
            suggestedRequest = partSuggestedRequest
          } else {
            // Suggestions from several parts are combined. For example, `echo a > x` and `echo b >
            // y`, each missing write permission, yield requestAllOf(x, y). If either suggestion is
            // not an AbstractPermissionRequest, no combined suggestion is kept.
            suggestedRequest = if (suggestedRequest is AbstractPermissionRequest && partSuggestedRequest is AbstractPermissionRequest) {
              requestAllOf(suggestedRequest, partSuggestedRequest)
            } else {
              null
            }
          }
        }
      }

      // Later parts are evaluated in the directory set by earlier ones. In `cd app && ./gradlew
      // build`, the second part is checked with workDir/app.
      if (newWorkDir != null) {
        currentWorkDir = newWorkDir
      }
      lastResult = result
    }

    // Identical rationales from repeated parts appear once. They are joined one per line, and an
    // all-blank result becomes null.
    val rationale = rationales.distinct().joinToString("\n").takeIf { it.isNotBlank() }

    if (needsUserApproval) {
      return MatchResult(decision = PermissionDecision.ASK, newWorkDir = currentWorkDir, rationale = rationale, suggestedRequest = suggestedRequest)
    }

    // The approval carries the joined rationale and only the last part's pipedFiles. affectedFiles
    // of individual parts are not carried into this result.
    return MatchResult(
      decision = Approved(rationale),
      newWorkDir = currentWorkDir,
      pipedFiles = lastResult?.pipedFiles
    )
  }

  /**
   * Evaluates a single part, already trimmed and tokenized. Checks run in a fixed order:
   * invocation unwrapping, brace expansion, exact deny, exact allow, wildcard deny, wildcard
   * allow, redirections, substitutions, dangerous characters, env assignments and finally
   * SafeCommandMatcher. Because of this order, an exact allow entry wins over a "*" deny entry.
   */
  private fun matchPart(
    context: PermissionChecker.Context,
    state: ExecutePermissionState,
    part: String,
    tokens: List<String>,
    shellDialect: ShellDialect,
    workDir: File?,
    pipingContext: MatchResult? = null,
  ): MatchResult {
    // Leading VAR=value assignments are skipped so the command name is found. For `A=1 sudo ls`,
    // commandIdx points at "sudo".
    var commandIdx = ShellCommandParser.skipAssignments(tokens, shellDialect)

    if (commandIdx < tokens.size) {
      val commandName = tokens[commandIdx]
      val commandNameLower = commandName.lowercase()
      if (isInvocationCommand(commandNameLower, shellDialect)) {
        // The wrapper name alone is matched against exact deny entries, so a "sudo" deny entry
        // denies `sudo ls` before the nested command is examined.
        if (isCommandDenied(commandNameLower, permittedTokens = listOf(commandName), state, shellDialect, context = context, workDir = workDir)) {
          return MatchResult(decision = PermissionDecision.DENIED)
        }
        // A null from skipInvocationFlags means a sensitive environment variable assignment was
        // seen. The part is then left undecided, which the caller turns into ASK.
        val remainingTokens = tokens.drop(commandIdx + 1)
        val nestedCommand = skipInvocationFlags(commandNameLower, remainingTokens, shellDialect)
                            ?: return MatchResult.NONE
        // An empty nested command, as in a bare `sudo` or `export A=1`, skips this branch and
        // falls through to the ordinary checks below.
        if (nestedCommand.isNotEmpty()) {
          // The nested command is evaluated as a full command, with its own splitting and work
          // directory tracking.
          val nestedResult = match(context, state, nestedCommand, shellDialect, workDir)
          val nestedDecision = nestedResult.decision
          val nestedWorkDir = nestedResult.newWorkDir
          val nestedRationale = nestedResult.rationale
          val nestedAffectedFiles = nestedResult.affectedFiles
          if (nestedDecision is PermissionDecision.Denied) {
            return MatchResult(decision = nestedDecision, rationale = nestedRationale)
          }
          // An approved nested command still needs the wrapper itself to pass: first an exact
          // allow entry, then a "*" deny entry, then a "*" allow entry. For example, with allow
          // list ["ls", "sudo"], `sudo ls` is approved.
          if (nestedDecision is PermissionDecision.Approved) {
            if (isCommandAllowed(commandNameLower, tokens = listOf(commandName), state, shellDialect, context = context, workDir = workDir)) {
              return MatchResult(decision = nestedDecision, rationale = nestedRationale, affectedFiles = nestedAffectedFiles, newWorkDir = nestedWorkDir)
            }
            if (isCommandDenied(commandNameLower, permittedTokens = listOf(commandName), state, shellDialect, includeWildcard = true, context = context, workDir = workDir)) {
              return MatchResult(decision = PermissionDecision.DENIED, rationale = nestedRationale, newWorkDir = nestedWorkDir)
            }
            if (isCommandAllowed(commandNameLower, tokens = listOf(commandName), state, shellDialect, includeWildcard = true, context = context, workDir = workDir)) {
              return MatchResult(decision = nestedDecision, rationale = nestedRationale, affectedFiles = nestedAffectedFiles, newWorkDir = nestedWorkDir)
            }
          }

          // Otherwise check the whole part against the safe commands and existing permissions, and ask if that is inconclusive.
          val safeResult = SafeCommandMatcher.isSafeOrAllowedByExistingPermissions(
            context = context,
            part = part,
            shellDialect = shellDialect,
            workDir = workDir,
            pipingContext = pipingContext,
          )
          // A decision from the safe-command matcher on the whole part overrides the generic ASK
          // below.
          if (safeResult.decision != null) return safeResult
          
          return MatchResult(decision = PermissionDecision.ASK, rationale = nestedRationale, affectedFiles = nestedAffectedFiles, newWorkDir = nestedWorkDir)
        }
      }
    }

    // We check if this part matches any of the allowed or disallowed commands, exactly or by partial match.
    // Gradle/gradlew normalization is handled in isSameCommand.
    val commandName = if (commandIdx < tokens.size) tokens[commandIdx] else ""
    
    // Expand {a,b} syntax for validation
    if (shellDialect == ShellDialect.SH && commandName.startsWith("{") && commandName.endsWith("}")) {
      // Only the command token of an SH part is expanded. `{rm,ls}` gives options "rm" and "ls",
      // and if either is on the deny list, or a "*" deny entry exists, the part is denied.
      val contents = commandName.removeSurrounding("{", "}")
      val options = contents.split(",").map { it.trim() }

      // Check if any of the expanded commands are explicitly denied
      for (option in options) {
        if (isCommandDenied(option, permittedTokens = listOf(option), state, shellDialect, includeWildcard = true, context = context, workDir = workDir)) {
          return MatchResult(decision = PermissionDecision.DENIED)
        }
      }
    }

    // Check if the command is explicitly denied. If so, we can return DENIED immediately
    // without asking the user or running further analysis.
    if (isCommandDenied(part, tokens, state, shellDialect, context = context, workDir = workDir)) {
      // Exact deny entries are checked before any allow entry, so an explicit deny beats every
      // allow.
      return MatchResult(decision = PermissionDecision.DENIED)
    }

    // filePathArgumentCheck makes the allow match tolerate redirection characters, because
    // redirections are checked separately just below.
    val allowedSpecifically = isCommandAllowed(part, tokens, state, shellDialect, filePathArgumentCheck = true, context = context, workDir = workDir)
    if (allowedSpecifically) {
      // Even an allowed command needs file permission for each redirection target. A null result
      // means a target could not be resolved, and the part is then put to the user.
      val pair = checkRedirections(context, tokens, shellDialect, workDir)
      if (pair == null) return MatchResult(decision = PermissionDecision.ASK)
      val (missingRedirections, affectedFiles) = pair
      if (missingRedirections.isNotEmpty()) {
        // One or more redirection targets lack permission. The part asks, and it suggests the file
        // permission requests that would settle it.
        return MatchResult(decision = PermissionDecision.ASK, affectedFiles = affectedFiles, newWorkDir = calculateNewWorkDir(tokens, shellDialect, workDir), suggestedRequest = createSuggestedRequest(missingRedirections))
      }
      return MatchResult(decision = alreadyApproved(part, allowedByWildcard = false), newWorkDir = calculateNewWorkDir(tokens, shellDialect, workDir), affectedFiles = affectedFiles)
    }

    // Then check if it's denied as a pattern (prefix match)
    if (isCommandDenied(part, tokens, state, shellDialect, includeWildcard = true, context = context, workDir = workDir)) {
      return MatchResult(decision = PermissionDecision.DENIED)
    }

    // Then check if it's allowed (wildcard)
    val allowedByWildcard = isCommandAllowed(part, tokens, state, shellDialect, includeWildcard = true, filePathArgumentCheck = true, context = context, workDir = workDir)
    if (allowedByWildcard) {
      return MatchResult(decision = alreadyApproved(part, allowedByWildcard = true), newWorkDir = calculateNewWorkDir(tokens, shellDialect, workDir))
    }

    // Redirections are only resolved when some token is one. Otherwise there are no missing
    // requests and no files.
    val (missingRedirections, affectedRedirectionFiles) = if (tokens.any { ShellCommandParser.isRedirection(it, shellDialect) }) {
      checkRedirections(context, tokens, shellDialect, workDir) ?: return MatchResult(decision = PermissionDecision.ASK)
    } else {
      emptyList<PermissionRequest>() to emptyList<File>()
    }
    // True when every redirection target is already permitted. It then loosens the
    // dangerous-character check to accept those redirections.
    val allAllowed = missingRedirections.isEmpty()
    if (missingRedirections.isNotEmpty()) {
      return MatchResult(decision = PermissionDecision.ASK, affectedFiles = affectedRedirectionFiles, newWorkDir = calculateNewWorkDir(tokens, shellDialect, workDir), suggestedRequest = createSuggestedRequest(missingRedirections))
    }
    // Command or process substitution inside the command name itself always asks, since the
    // program actually run is not known.
    if (commandName.contains("$(") || commandName.contains("`") || commandName.contains("<(") || commandName.contains(">(")) {
      return MatchResult(decision = PermissionDecision.ASK)
    }
    if (isDangerous(part, tokens, shellDialect, allowDangerousRedirections = allAllowed)) {
      return MatchResult(decision = PermissionDecision.ASK)
    }
    if (ShellCommandParser.isSensitiveEnvVarAssignment(tokens, shellDialect)) {
      return MatchResult(decision = PermissionDecision.ASK)
    }

    // A part made only of non-sensitive assignments, such as `export A=1 B=2`, is approved
    // outright.
    if (isImplicitlyAllowedAssignment(part, tokens, shellDialect)) {
      return MatchResult(decision = Approved("The assignment is automatically approved because it is not a sensitive environment variable."))
    }

    // Last resort: the safe-command matcher or permissions granted elsewhere. The final positional
    // argument tells it whether all redirections were allowed.
    val result = SafeCommandMatcher.isSafeOrAllowedByExistingPermissions(
      context = context,
      part = part,
      shellDialect = shellDialect,
      workDir = workDir,
      pipingContext = pipingContext,
      allAllowed,
    )
    if (result.decision != null) return result

    // An undecided part asks, but it keeps any work directory, rationale, files and suggestion the
    // matcher produced. If the matcher gave no directory, a cd-like command's target is computed
    // here.
    return MatchResult(decision = PermissionDecision.ASK, newWorkDir = result.newWorkDir ?: calculateNewWorkDir(tokens, shellDialect, workDir), rationale = result.rationale, affectedFiles = result.affectedFiles, pipedFiles = result.pipedFiles, suggestedRequest = result.suggestedRequest)
  }

  /**
   * A "*" entry counts only when includeWildcard is set. Otherwise it is skipped, and each
   * remaining entry is tried as a pattern.
   */
  private fun isCommandAllowed(part: String, tokens: List<String>, state: ExecutePermissionState, shellDialect: ShellDialect, includeWildcard: Boolean = false, filePathArgumentCheck: Boolean = false, context: PermissionChecker.Context, workDir: File?): Boolean {
    if (includeWildcard && state.allowedCommands.contains("*")) return true
    return state.allowedCommands.any { allowed -> 
      if (allowed == "*") false else matchesAllowedCommand(part, tokens, allowed, shellDialect, filePathArgumentCheck = filePathArgumentCheck, context = context, workDir = workDir)
    }
  }

  /**
   * Mirrors isCommandAllowed for the deny list, with the same treatment of "*".
   */
  private fun isCommandDenied(part: String, permittedTokens: List<String>, state: ExecutePermissionState, shellDialect: ShellDialect, includeWildcard: Boolean = false, context: PermissionChecker.Context, workDir: File?): Boolean {
    if (includeWildcard && state.disallowedCommands.contains("*")) return true
    return state.disallowedCommands.any { disallowed -> 
      if (disallowed == "*") false else matchesDeniedCommand(part, permittedTokens, disallowed, shellDialect, context = context, workDir = workDir)
    }
  }

  /**
   * Allow matching is strict, so a dangerous part never matches an allow pattern unless it is
   * identical to it.
   */
  private fun matchesAllowedCommand(part: String, partTokens: List<String>, allowed: String, shellDialect: ShellDialect, filePathArgumentCheck: Boolean = false, context: PermissionChecker.Context, workDir: File?): Boolean {
    return matchesCommand(part = part, partTokens = partTokens, pattern = allowed, shellDialect = shellDialect, strictSafety = true, filePathArgumentCheck = filePathArgumentCheck, context = context, workDir = workDir)
  }

  /**
   * Deny matching is not strict, so dangerous parts can still match a deny pattern and be denied.
   */
  private fun matchesDeniedCommand(part: String, partTokens: List<String>, disallowed: String, shellDialect: ShellDialect, context: PermissionChecker.Context, workDir: File?): Boolean {
    return matchesCommand(part = part, partTokens = partTokens, pattern = disallowed, shellDialect = shellDialect, strictSafety = false, filePathArgumentCheck = false, context = context, workDir = workDir)
  }

  /**
   * Pattern matching: identical strings match at once. Otherwise the pattern's first token must
   * name the same binary as the request's command, and the pattern's remaining tokens must be a
   * positional prefix of the request's arguments.
   */
  private fun matchesCommand(part: String, partTokens: List<String>, pattern: String, shellDialect: ShellDialect, strictSafety: Boolean, filePathArgumentCheck: Boolean = false, context: PermissionChecker.Context, workDir: File?): Boolean {
    if (part == pattern) return true
    if (strictSafety && isDangerous(part, partTokens, shellDialect, allowDangerousRedirections = filePathArgumentCheck)) return false

    // Parse the pattern the same way as the request.
    val patternTokens = ShellCommandParser.tokenize(pattern, shellDialect)
    if (partTokens.isEmpty() || patternTokens.isEmpty()) return false

    val partIdx = ShellCommandParser.skipAssignments(partTokens, shellDialect)

    if (strictSafety) {
      // For allow patterns, a leading assignment to a sensitive environment variable prevents a
      // match, even when the command itself would match.
      for (i in 0 until partIdx) {
        val token = partTokens[i]
        val varName = if (token.contains("=")) token.substringBefore("=") else token
        if (varName.isNotEmpty() && ShellUtils.isSensitiveEnvVar(varName, shellDialect)) return false
      }
    }

    // A part made only of assignments has no binary to compare.
    if (partIdx == partTokens.size) return false

    val partBinaryToken = partTokens[partIdx]
    // The pattern's assignments are not skipped, so its first token is always taken as the binary.
    val patternBinaryToken = patternTokens[0]

    // Check if the binary is the same (normalized)
    if (!isSameCommand(partBinaryToken, patternBinaryToken, shellDialect, context = context, workDir = workDir)) return false

    var partArgs = partTokens.drop(partIdx + 1)
    val patternArgs = patternTokens.drop(1)

    // Special handling for git and adb: ignore global flags before comparing.
    val binaryName = ShellUtils.normalizeCommandName(partBinaryToken, shellDialect)
    // Global flags that the spec recognises are dropped from the request's arguments, so `git
    // <global flags> status` can still match a `git status` pattern.
    if (binaryName == "git" || binaryName == "adb") {
      val spec = if (binaryName == "git") SafeCommandMatcher.GIT_GLOBAL_FLAG_SPEC else SafeCommandMatcher.ADB_GLOBAL_FLAG_SPEC
      val requestHasDoubleDash = partArgs.firstOrNull() == "--"
      val partSkipCount = spec.skipFlags(partArgs, 0, shellDialect)
      // A leading "--" that the spec did not skip and does not accept makes the git or adb request
      // match no pattern.
      if (requestHasDoubleDash && partSkipCount == 0 && !spec.acceptsDoubleDash) return false
      partArgs = partArgs.drop(partSkipCount)
    }

    // A pattern that is only a binary, such as "git", matches that binary with any arguments.
    if (patternArgs.isEmpty()) return true
    if (partArgs.size < patternArgs.size) return false

    // Arguments must match positionally
    for (i in patternArgs.indices) {
      // Extra trailing arguments are fine. "git log" matches `git log --oneline` but not `git
      // status log`.
      if (partArgs[i] != patternArgs[i]) return false
    }
    return true
  }

  /**
   * Both builders create the request. The second one turns a string work directory into a File.
   */
  fun request(command: String, shellDialect: ShellDialect = ShellDialect.default(), workDir: File? = null, suggestedRequest: PermissionRequest? = null): ExecutePermissionRequest = ExecutePermissionRequest(command, shellDialect, workDir, suggestedRequest)
  fun request(command: String, shellDialect: ShellDialect = ShellDialect.default(), workDir: String?, suggestedRequest: PermissionRequest? = null): ExecutePermissionRequest = ExecutePermissionRequest(command, shellDialect, workDir?.let { File(it) }, suggestedRequest)

  /**
   * The request as the checker sees it. Beyond the command, it holds the mutable suggestion set
   * during matching and the sandbox bypass flag set from the dialog.
   */
  class ExecutePermissionRequest(
    val command: String,
    val shellDialect: ShellDialect = ShellDialect.default(),
    val workDir: File? = null,
    var suggestedRequest: PermissionRequest? = null,
  ) : AbstractPermissionRequest() {
    // Initialised from the companion's defaultSandboxBypass and set to true by the "and bypass
    // sandbox" checkbox. While it is true, the sandbox auto-approval in match is skipped.
    var bypassSandbox: Boolean = defaultSandboxBypass
    override fun displayName(): String = "The agent wants permission to execute $command"
    // The permissions involved, in this order: the suggested request's permissions, the execute
    // permission, and device access for `uiautomator`, or for `adb` with a missing subcommand, one
    // not in SAFE_ADB_SUBCOMMANDS, or "shell". Only the first command of the whole string is
    // inspected.
    override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> {
      val list = mutableListOf<Permission>()
      if (suggestedRequest is AbstractPermissionRequest) {
        list.addAll((suggestedRequest as AbstractPermissionRequest).associatedPermissions(context))
      }
      list.add(SharedPermissions.EXECUTE_PERMISSION)
      
      val tokens = ShellCommandParser.tokenize(command, shellDialect)
      val commandIdx = ShellCommandParser.skipAssignments(tokens, shellDialect)
      if (commandIdx < tokens.size) {
        val commandName = ShellUtils.normalizeCommandName(tokens[commandIdx], shellDialect).lowercase()
        if (commandName == "adb") {
          // skipFlags returns an index into the full token list, starting just after the adb
          // token.
          val subCmdIdx = SafeCommandMatcher.ADB_GLOBAL_FLAG_SPEC.skipFlags(tokens, commandIdx + 1, shellDialect)
          val subCmd = tokens.getOrNull(subCmdIdx)?.lowercase()
          if (subCmd == null || !SafeCommandMatcher.SAFE_ADB_SUBCOMMANDS.contains(subCmd) || subCmd == "shell") {
            list.add(SharedPermissions.DEVICE_ACCESS)
          }
        } else if (commandName == "uiautomator") {
          list.add(SharedPermissions.DEVICE_ACCESS)
        }
      }
      return list
    }
    // Uses the stored state, or the default when none is stored, and keeps the first occurrence of
    // each collected name in order.
    private fun getSubCommandsToOfferForAutoApproval(context: PermissionChecker.Context): List<String> {
      val checker = context.checker
      val permission = SharedPermissions.EXECUTE_PERMISSION
      val state = checker.settings.get(permission) ?: permission.defaultState
      val executeState = state.toExecutePermissionState()
      val commandNames = mutableListOf<String>()

      collectSubCommands(permission, context, executeState, commandNames, command, workDir)

      return commandNames.distinct()
    }

    // The rationale is recomputed against the current state each time, so it reflects allow-list
    // changes made since the request was created.
    override fun createRequestRationale(context: PermissionChecker.Context): String? {
      val permission = SharedPermissions.EXECUTE_PERMISSION
      val state = context.checker.settings.get(permission) ?: permission.defaultState
      val executeState = state.toExecutePermissionState()
      return permission.match(context, executeState, command, shellDialect, workDir).rationale
    }

    override fun getApprovalOptions(context: PermissionChecker.Context, brief: Boolean): PermissionRequest.ApprovalOptions {
      // A pending suggestion, such as file permission for a redirection, takes over the whole
      // dialog.
      if (suggestedRequest is AbstractPermissionRequest) {
        return (suggestedRequest as AbstractPermissionRequest).getApprovalOptions(context, brief)
      }
      val checker = context.checker
      val permission = SharedPermissions.EXECUTE_PERMISSION
      val state = checker.settings.get(permission) ?: permission.defaultState
      val executeState = state.toExecutePermissionState()
      val subCommands = getSubCommandsToOfferForAutoApproval(context)
      // Offered names exclude bare assignments ending in "=", names with special shell characters,
      // and names the current state already approves on their own.
      val recommendedAlwaysAllowOptions = subCommands.filterNot { it.endsWith("=") }.filterNot { ShellCommandParser.containsSpecialShellCharacters(it, shellDialect) }.filter { subCommand ->
        val decision = permission.match(context, executeState, subCommand, shellDialect, workDir).decision
        decision !is Approved
      }
      // Partition into safe and potentially powerful commands.
      val (safeRecommendedOptions, recommendedOptionsCaution) = recommendedAlwaysAllowOptions.partition { subCommand ->
        ExecutePermission.isSafeToAlwaysAllow(
          name = subCommand,
          shellDialect = shellDialect,
        )
      }

      val sandboxSettings = ShellSandboxSettings.getInstance()
      // The bypass checkbox appears only when the sandbox is on but confirmation is still
      // required. When confirmation is skipped, a non-bypassing request is approved in match
      // before any dialog.
      val showSandboxBypass = sandboxSettings.useSandbox && !sandboxSettings.skipConfirmationInSandbox
      val project = context.project
      val icon = permission.icon
      return ApprovalOptionsImpl(project = project, request = this, permission = permission, checker = checker, icon = icon, question = buildString {
          // Multi-line commands are shown in a fenced block, and a newline is added when missing
          // so the closing fence stays on its own line.
          if (command.contains("\n")) {
            append(if (brief) "The agent also needs permission to run the " else "The agent needs your permission to run the ")
            append("following commands:\n\n```shell\n")
            append(command)
            if (!command.endsWith("\n")) {
              append("\n")
            }
            append("```\n")
          } else {
            append(if (brief) "The agent also needs permission to run the " else "The agent needs your permission to run the ")
            append("command `")
            append(command)
            append("`.")
          }
          appendRationale(context)
          if (!brief) {
            appendLine()
            append("Allow agents and tools to use executable commands?")
          }
        }, options = buildList {
          val checkboxes = buildList {
            if (showSandboxBypass) {
              add(CheckboxImpl(
                label = "and bypass sandbox",
                action = {
                  bypassSandbox = true
                }
              ))
            }

            for (commandName in safeRecommendedOptions) add(CheckboxImpl(
              label = "Add **`$commandName`** to allow list",
              checked = true,
              action = {
                checker.updateState(permission) { 
                  // Only the single offered name is added, through ExecutePermissionState's
                  // updater, inside the checker's state update.
                  with(ExecutePermissionState) { it.updateAllowedCommands(listOf(commandName)) }
                }
              }
            ))

            for (commandName in recommendedOptionsCaution) add(CheckboxImpl(
              label = "Add **`$commandName`** to allow list (**caution: powerful command**)",
              checked = true,
              action = {
                checker.updateState(permission) { 
                  with(ExecutePermissionState) { it.updateAllowedCommands(listOf(commandName)) }
                }
              }
            ))
          }

          if (checkboxes.isNotEmpty()) {
            // Choosing Allow runs the action of each checked box (adding names to the allow list
            // or setting the sandbox bypass) and then approves this run.
            add(ApprovalOptionImpl(
              optionName = "Allow",
              description = "Allow running this command, and apply the selected options",
              isDefault = true,
              checkboxes = checkboxes,
              choose = { option ->
                for (checkbox in option.checkboxes) {
                  if (checkbox.checked) {
                    checkbox.action()
                  }
                }
                PermissionDecision.APPROVED
              }
            ))
            // Denial here applies to this request only. Nothing is added to the deny list.
            add(ApprovalOptionImpl(
              optionName = "Cancel and do not allow",
              description = "Don't allow this time, but ask again next time",
              choose = { PermissionDecision.DENIED }
            ))
          } else {
            // With nothing to offer, Allow approves just this run and changes no state.
            add(ApprovalOptionImpl(
              optionName = "Allow",
              description = "Allow running this command once, but ask again next time",
              isDefault = true,
              choose = { PermissionDecision.APPROVED }
            ))
            add(ApprovalOptionImpl(
              optionName = "Cancel and do not allow",
              description = "Don't allow this time, but ask again next time",
              choose = { PermissionDecision.DENIED }
            ))
          }
        }
      )
    }

    /**
     * Collect the list of all commands, including subcommands for git and adb that are not already
     * allowed by the given state, starting from the given command and including commands nested in invocation commands.
     */
    private fun collectSubCommands(
      permission: ExecutePermission,
      context: PermissionChecker.Context,
      state: ExecutePermissionState,
      commandNames: MutableList<String>,
      fullCommand: String,
      workDir: File?,
    ) {
      // Walks the parts like match does, carrying the work directory even through approved parts,
      // so that later parts resolve paths in the right place.
      val parts = splitCommand(fullCommand, shellDialect)
      var currentWorkDir = workDir
      for (untrimmedSubCommand in parts) {
        val subCommand = untrimmedSubCommand.trim()
        val tokens = ShellCommandParser.tokenize(subCommand, shellDialect)
        val subResult = permission.matchPart(context, state, subCommand, tokens, shellDialect, currentWorkDir)
        currentWorkDir = subResult.newWorkDir ?: currentWorkDir
        // Parts that are already approved offer nothing.
        if (subResult.decision is Approved) continue

        var commandIdx = ShellCommandParser.skipAssignments(tokens, shellDialect)
        // Operator tokens left in a part are stepped over to reach a real command name.
        while (commandIdx < tokens.size && shellDialect.isOperator(tokens[commandIdx])) commandIdx++
        if (commandIdx >= tokens.size) continue

        val commandName = tokens[commandIdx]
        val commandNameNormalized = ShellUtils.normalizeCommandName(commandName, shellDialect)
        val commandNameNormalizedLowerCase = commandNameNormalized.lowercase()
        // Shells are never offered. A name is offered only when the bare command name, with no
        // arguments, is not already approved.
        if ((!isShell(commandNameNormalizedLowerCase)) && permission.match(context, state, commandName, shellDialect, currentWorkDir)
          .decision !is Approved) {
          if (commandNameNormalizedLowerCase == "git" || commandNameNormalizedLowerCase == "adb") {
            val spec = if (commandNameNormalizedLowerCase == "git") SafeCommandMatcher.GIT_GLOBAL_FLAG_SPEC else SafeCommandMatcher.ADB_GLOBAL_FLAG_SPEC
            val subCmdIdx = spec.skipFlags(tokens, commandIdx + 1, shellDialect)

            // For git and adb, the first token after the global flags is offered together with the
            // binary, such as "git push". For `adb shell pm ...`, "adb shell pm" is offered. If
            // that token is missing or is a flag, the bare name is offered.
            if (subCmdIdx < tokens.size && !tokens[subCmdIdx].startsWith("-")) {
              val subCmd = tokens[subCmdIdx]
              if (commandNameNormalizedLowerCase == "adb" && subCmd == "shell" && subCmdIdx + 1 < tokens.size && !tokens[subCmdIdx + 1].startsWith("-")) {
                commandNames.add("adb shell ${tokens[subCmdIdx + 1]}")
              } else {
                commandNames.add("$commandNameNormalized $subCmd")
              }
            } else {
              commandNames.add(commandNameNormalized)
            }
          } else {
            commandNames.add(commandNameNormalized)
          }
        }
        // Commands inside invocations are collected too. For `sudo apt install`, "sudo" (if not
        // approved) and then "apt" are offered.
        if (isInvocationCommand(commandNameNormalizedLowerCase, shellDialect)) {
          val idx = commandIdx + 1
          val nested = skipInvocationFlags(commandNameNormalizedLowerCase, tokens.drop(idx), shellDialect)
          if (!nested.isNullOrEmpty()) collectSubCommands(permission, context, state, commandNames, nested, currentWorkDir)
        }
      }
    }
  }

  companion object {
    @VisibleForTesting
    var defaultSandboxBypass: Boolean = false

    fun splitCommand(command: String, shellDialect: ShellDialect): List<String> = ShellCommandParser.parse(command, shellDialect)

    @VisibleForTesting
    internal fun calculateNewWorkDir(tokens: List<String>, shellDialect: ShellDialect, workDir: File?): File? {
      val commandIdx = ShellCommandParser.skipAssignments(tokens, shellDialect)
      if (commandIdx >= tokens.size) return null

      val firstToken = tokens[commandIdx]

      // In CMD, a part that is only a drive letter such as "D:" switches to that drive's root,
      // "D:\".
      if (shellDialect == ShellDialect.CMD && ShellUtils.isWindowsDriveLetter(firstToken) && firstToken.length == 2 && tokens.size == 1) {
        return SafeCommandMatcher.toAbsolutePath("$firstToken\\", workDir)
      }

      val cmdName = ShellUtils.normalizeCommandName(firstToken, shellDialect).lowercase()
      // Only names in the dialect's cd command list can change the directory.
      if (cmdName !in shellDialect.cdCommands()) return null

      // Find the path argument, skipping flags.
      var pathToken: String? = null
      var isChangingDrive = false

      // Scans for the path argument and stops at the first operator token.
      for (i in commandIdx + 1 until tokens.size) {
        val token = tokens[i]
        if (shellDialect.isOperator(token)) break

        // If we encounter a CMD switch like /d, we continue to find the next token.
        // Otherwise, we treat the first token starting with '/' as the path.
        if (shellDialect == ShellDialect.CMD) {
          // In CMD, "/d" permits a drive change and is not itself the path.
          if (token.equals("/d", true)) {
            isChangingDrive = true
            continue
          }
          // In CMD, the first token starting with "/" other than "/d" is taken as the path.
          if (token.startsWith("/")) {
            pathToken = token
            break
          }
        }

        // Skip any option flags that can be shared by posix SH and CMD.
        // However, some commands like `cd -` are valid, so we treat the "-" token as the pathToken.
        if (!token.startsWith("-")) {
          pathToken = token
          break
        }
        // In SH, a lone "-" is kept as the target so the `cd -` case can be handled below.
        if (shellDialect == ShellDialect.SH && token == "-") {
          pathToken = "-"
          break
        }
      }

      // No path argument found.
      if (pathToken == null) {
        if (shellDialect == ShellDialect.CMD) {
          // `cd` (or `chdir`) without further tokens prints the current working directory.
          // Return null to indicate that the work directory is not changed.
          return null
        }
        // `cd` (with no arguments) changes the current working directory to the user's HOME directory.
        return SafeCommandMatcher.toAbsolutePath("~", workDir)
      }

      if (shellDialect == ShellDialect.CMD) {
        // `cd C:`, for a letter C, only reports the current directory of drive C.
        // Return null to indicate that the work directory is not changed.
        if (ShellUtils.isWindowsDriveLetter(pathToken) && pathToken.length == 2) return null

        // Without `/d`, `cd` cannot change drive letters in Windows. If a drive letter is present, it must
        // match the current work directory's drive letter.
        if (!isChangingDrive && pathToken.length >= 2 && pathToken[1] == ':') {
          // Without /d, a drive letter different from the work directory's makes the result null.
          // For example, in C:\p, `cd D:\x` leaves the directory unknown.
          val currentDrive = workDir?.absolutePath?.getOrNull(0)?.toString()?.lowercase()
          val tokenDrive = pathToken[0].toString().lowercase()
          if (currentDrive != tokenDrive) return null
        }

        // Windows treats '~' as a regular folder named '~'. Avoid collisions by prefixing it.
        if (pathToken == "~") return SafeCommandMatcher.toAbsolutePath("./~", workDir)
      }

      // `cd -` changes to the previous work directory, which is currently unknown.
      if (shellDialect == ShellDialect.SH && pathToken == "-") return null
      // Relative targets are resolved against the current work directory. In SH, "~" is passed
      // through as "~".
      return SafeCommandMatcher.toAbsolutePath(pathToken, workDir)
    }

    /**
     * Decides whether a name offered in the dialog may be added without the caution label.
     * Sensitive environment variables, invocation commands, names with special shell characters
     * and listed interpreters, tools and shells are flagged. Any other first command is accepted.
     */
    fun isSafeToAlwaysAllow(name: String, shellDialect: ShellDialect): Boolean {
      // A trailing "=" marks an assignment offer, so "FOO=" is checked as variable FOO.
      val normalizedName = if (name.endsWith("=")) name.dropLast(1) else name
      if (ShellUtils.isSensitiveEnvVar(normalizedName, shellDialect)) return false

      // Proactively deny directly permitting commands that invoke other commands.
      // These will have to be individually permitted if deemed safe.
      if (isInvocationCommand(name, shellDialect)) return false

      // Proactively forbid commands with types of commands and shell characters that require more thought before permitting.
      // These will have to be individually permitted if deemed safe.
      if (ShellCommandParser.containsSpecialShellCharacters(name, shellDialect)) return false

      val parts = ShellCommandParser.tokenize(name, shellDialect)
      if (parts.isEmpty()) return false
      // Only the first token decides, so "git push" is judged by "git".
      val command = ShellUtils.normalizeCommandName(parts[0], shellDialect).lowercase()

      // Even when provided without any arguments, these are likely to be unsafe.
      @Suppress("SpellCheckingInspection")
      return when (command) {
        "git", "adb" -> true
        "python", "python3" -> false
        "npm", "npx" -> false
        "java", "javac" -> false
        "ruby", "lua" -> false
        "php" -> false
        "find" -> false
        "awk", "sed" -> false
        "gdb", "lldb" -> false
        "strace", "ltrace" -> false
        "gradle", "gradlew" -> true
        "bazel" -> true
        "node" -> false
        "gem" -> false
        "perl" -> false
        "ssh" -> false
        "timeout" -> false
        "watch", "chroot" -> false

        // Shells and invocation commands
        "sh", "bash", "zsh", "ksh", "csh", "tcsh", "dash" -> false
        "eval", "source", "." -> false
        "open" -> false
        "powershell", "pwsh", "cmd" -> false
        "if", "for", "do", "while", "until", "repeat", "case", "esac", "select", "function", "builtin", "command" -> false
        "else", "elif", "then", "fi", "done", "!", "&" -> false
        "su", "sudo", "runas", "runuser", "sg" -> false
        else -> true
      }
    }

    /**
     * Returns true if we consider [name] to be a shell.
     */
    fun isShell(name: String): Boolean {
      // Case-insensitive. ".", "source", "eval" and "exec" count as shells too, so
      // collectSubCommands never offers them.
      val command = name.lowercase()
      return setOf("bash", "sh", "ksh", "zsh", "dash", "csh", "tcsh", "powershell", "pwsh", "cmd", ".", "source", "eval", "exec").contains(command)
    }

    /**
     * Commands that run another command given in their arguments. The set depends on the dialect,
     * and every dialect other than PowerShell and CMD uses the POSIX-style set.
     */
    private fun isInvocationCommand(command: String, shellDialect: ShellDialect): Boolean {
      val command = command.lowercase()
      return when (shellDialect) {
        ShellDialect.POWER_SHELL -> command in setOf("start-job", "set-variable", "foreach-object", "foreach", "invoke-expression", "&", ".", "for", "pwsh", "measure-command", "start", "powershell", "start-process", "new-item", "invoke-command", "set-item", "new-variable")
        ShellDialect.CMD -> command in setOf("cmd", "for", "set", "call", "runas", "start")
        else -> command in setOf("export", "renice", "setenv", "source", ".", "sh", "su", "env", "ksh", "set", "zsh", "bash", "dash", "eval", "exec", "nice", "sudo", "time", "nohup", "xargs", "parallel", "runuser")
      }
    }

    /**
     * Returns the nested command carried by an invocation: "" when nothing is nested, or null when
     * the arguments assign a sensitive environment variable. Assignment-style commands return ""
     * so that their assignments are judged by matchPart's own checks.
     */
    private fun skipInvocationFlags(command: String, tokens: List<String>, shellDialect: ShellDialect): String? {
      assert(isInvocationCommand(command, shellDialect))
      if (tokens.isEmpty()) return ""
      var i = 0
      when (command) {
        "set-variable", "export", "setenv", "set", "new-item", "set-item", "new-variable" -> if (ShellCommandParser.isSensitiveEnvVarAssignment(listOf(command) + tokens, shellDialect)) return null else i = tokens.size
        "renice", "nice", "sudo", "time", "nohup" -> {
          // Leading "-" flags are dropped, and "--" ends them. `nohup -- make all` gives "make
          // all".
          while (i < tokens.size) {
            val token = tokens[i]
            if (token == "--") { i++; break }
            if (!token.startsWith("-")) break
            i++
          }
        }
        "sh", "cmd", "ksh", "zsh", "bash", "dash", "pwsh", "powershell" -> {
          while (i < tokens.size) {
            val token = tokens[i]
            if (token == "--") { i++; break }
            // The argument after -c (or /c, /k in CMD) is returned unescaped as the full nested
            // script. `bash -c "ls -l"` gives "ls -l". A missing argument gives "".
            if (token == "-c" || (shellDialect == ShellDialect.CMD && (token == "/c" || token == "/k"))) { i++; return tokens.getOrNull(i) ?: "" }
            if (token.startsWith("-") || (shellDialect == ShellDialect.CMD && token.startsWith("/"))) i++ else break
          }
        }
        "env" -> if (ShellCommandParser.isSensitiveEnvVarAssignment(listOf(command) + tokens, shellDialect)) return null else i = SafeCommandMatcher.ENV_SPEC.skipFlags(tokens, 0, shellDialect)
        "eval" -> return tokens.joinToString(" ")
        "xargs" -> i = SafeCommandMatcher.XARGS_SPEC.skipFlags(tokens, 0, shellDialect)
      }

      // The remaining tokens are re-joined with escaping so that a token containing spaces stays
      // one token when match parses the result again. Wrappers with no case above, such as su or
      // exec, keep all their arguments.
      return tokens.drop(i).joinToString(" ") { shellDialect.escapeToken(it) }
    }

    private fun isImplicitlyAllowedAssignment(part: String, tokens: List<String>, shellDialect: ShellDialect): Boolean {
      if (tokens.isEmpty()) return false
      // Every token must be an assignment or export/set/setenv. `A=1 ls` fails because "ls" has no
      // "=".
      val isAssignment = tokens.all { it.contains("=") || it == "export" || it == "set" || it == "setenv" }
      if (!isAssignment) return false
      if (ShellCommandParser.isSensitiveEnvVarAssignment(tokens, shellDialect)) return false
      if (ShellCommandParser.containsDangerousShellCharacters(part, shellDialect)) return false
      return true
    }

    private fun isDangerous(part: String, partTokens: List<String>, shellDialect: ShellDialect, allowDangerousRedirections: Boolean = false): Boolean {
      // find with an action that runs, deletes or writes files counts as dangerous, whatever its
      // other arguments are.
      if (isDangerousFind(partTokens, shellDialect)) return true
      if (ShellCommandParser.containsDangerousShellCharacters(part, shellDialect, allowDangerousRedirections)) return true
      return false
    }

    /**
     * Resolves each unsafe redirection to an absolute file and asks the checker whether reading or
     * writing it is approved. Returns the unapproved file requests and all resolved files. A null
     * return means some target could not be resolved, and callers treat that as ASK.
     */
    private fun checkRedirections(context: PermissionChecker.Context, tokens: List<String>, shellDialect: ShellDialect, workDir: File?): Pair<List<PermissionRequest>, List<File>>? {
      val missingRedirections = mutableListOf<PermissionRequest>()
      val affectedFiles = mutableListOf<File>()
      for (token in tokens) {
        if (!ShellCommandParser.isRedirection(token, shellDialect)) continue
        if (ShellCommandParser.isSafeRedirectionToken(token, shellDialect)) continue
        val redirResult = ShellCommandParser.getRedirectionResult(token, shellDialect) ?: return null
        val operator = token.trim()
        // Here-documents read inline text, not a file, so they need no file permission.
        if (operator.startsWith("<<")) continue
        val target = redirResult.target ?: return null
        // A target containing dangerous shell characters cannot be resolved to a fixed file.
        if (ShellCommandParser.containsDangerousShellCharacters(target, shellDialect)) return null
        val operation = if (redirResult.isRead()) FilePermission.FileOperation.READ else FilePermission.FileOperation.WRITE
        val absolutePath = SafeCommandMatcher.toAbsolutePath(target, workDir) ?: return null
        val request = FilePermissionRequest.request(context, absolutePath, operation)
        if (context.checker.getDecision(context, request) !is PermissionDecision.Approved) missingRedirections.add(request)
        // Approved targets are recorded as affected files as well.
        affectedFiles.add(absolutePath)
      }
      return missingRedirections to affectedFiles
    }

    private fun createSuggestedRequest(missingRedirections: List<PermissionRequest>): PermissionRequest? {
      if (missingRedirections.isEmpty()) return null
      // A single missing request is suggested as it is. Several are combined only if all are
      // AbstractPermissionRequests, otherwise there is no suggestion.
      if (missingRedirections.size == 1) return missingRedirections[0]
      val abstractRequests = missingRedirections.filterIsInstance<AbstractPermissionRequest>()
      return if (abstractRequests.size == missingRedirections.size) requestAllOf(*abstractRequests.toTypedArray()) else null
    }

    private fun isDangerousFind(tokens: List<String>, shellDialect: ShellDialect): Boolean {
      if (tokens.isEmpty()) return false
      val commandIdx = ShellCommandParser.skipAssignments(tokens, shellDialect)
      if (commandIdx >= tokens.size) return false
      val command = tokens[commandIdx]
      if (ShellUtils.normalizeCommandName(command, shellDialect) != "find") return false
      // Tokens from the command onward are scanned, so an action anywhere in the argument list
      // counts.
      return tokens.drop(commandIdx).any { it in setOf("-exec", "-execdir", "-ok", "-okdir", "-delete", "-fprint", "-fprint0", "-fprintf") }
    }

    /**
     * In SH only "/" separates directories. In other dialects "\" does as well.
     */
    fun hasPath(name: String, shellDialect: ShellDialect): Boolean = if (shellDialect == ShellDialect.SH) name.contains("/") else name.contains("/") || name.contains("\\")
    /**
     * True when the directory equals some PATH entry, compared by absolute or canonical path,
     * ignoring case on Windows. If canonicalisation throws, the absolute path is used instead, and
     * blank entries are ignored.
     */
    internal fun isPathInSystemPath(dirPath: String?): Boolean {
      if (dirPath == null) return false
      val pathVar = System.getenv("PATH") ?: return false
      val paths = pathVar.split(File.pathSeparator)
      val dirFile = File(dirPath)
      val absoluteDirPath = dirFile.absolutePath
      val canonicalDirPath = try { dirFile.canonicalPath } catch (e: Throwable) { absoluteDirPath }
      return paths.any { p ->
        if (p.isBlank()) return@any false
        val pFile = File(p.trim())
        val absoluteP = pFile.absolutePath
        val canonicalP = try { pFile.canonicalPath } catch (e: Throwable) { absoluteP }
        if (SystemInfoRt.isWindows) absoluteDirPath.equals(absoluteP, ignoreCase = true) || canonicalDirPath.equals(canonicalP, ignoreCase = true) else absoluteDirPath == absoluteP || canonicalDirPath == canonicalP
      }
    }

    /**
     * Decides whether a requested binary token matches an allowed one. Names must match ignoring
     * case, with gradle and gradlew treated as the same name, and extra path rules apply for
     * gradle, bazel and gradlew.
     */
    private fun isSameCommand(requested: String, allowed: String, shellDialect: ShellDialect, context: PermissionChecker.Context, workDir: File?): Boolean {
      if (requested == allowed) return true
      val normRequested = ShellUtils.normalizeCommandName(requested, shellDialect)
      val normAllowed = ShellUtils.normalizeCommandName(allowed, shellDialect)
      if (!normRequested.equals(normAllowed, ignoreCase = true) &&
        !(normRequested.equals("gradle", ignoreCase = true) && normAllowed.equals("gradlew", ignoreCase = true)) &&
        !(normRequested.equals("gradlew", ignoreCase = true) && normAllowed.equals("gradle", ignoreCase = true))) return false

      // For gradle and bazel, a requested path must point into a directory on the system PATH;
      // for gradlew, a requested path must be inside the project.
      when (normRequested.lowercase()) {
        "gradle", "bazel" -> {
          // A gradle or bazel request with a path matches only if it sits in a directory on the
          // system PATH.
          if (hasPath(requested, shellDialect)) {
            val absRequested = SafeCommandMatcher.toAbsolutePath(requested, workDir) ?: return false
            val parentDir = absRequested.parentFile
            if (!isPathInSystemPath(parentDir?.absolutePath)) return false
          }
          // An allowed entry without a path, or one naming gradlew, accepts the checked request.
          // Other pathed entries fall through to the directory comparison.
          if (!hasPath(allowed, shellDialect)) return true
          val allowedNorm = ShellUtils.normalizeCommandName(allowed, shellDialect).lowercase()
          if (allowedNorm == "gradlew" || allowedNorm == "gradlew.bat") return true
        }
        "gradlew", "gradlew.bat" -> {
          if (hasPath(requested, shellDialect)) {
            val absRequested = SafeCommandMatcher.toAbsolutePath(requested, workDir)
            // A pathed gradlew request must resolve inside the project. The check runs in a
            // blocking read action.
            if (absRequested == null || !runReadActionBlocking { ProjectFilePermission.isInProject(absRequested, context.project) }) return false
          }
          if (!hasPath(allowed, shellDialect) || allowed.lowercase() == "gradle") return true
        }
      }

      // Both have paths, they must be in the same directory.
      if (hasPath(requested, shellDialect) && hasPath(allowed, shellDialect)) {
        // Parent directories are compared as literal strings, not resolved paths. "./bin/tool" and
        // "bin/tool" have parents "./bin" and "bin" and do not match.
        val lastRequested = if (shellDialect == ShellDialect.SH) {
          requested.lastIndexOf('/')
        } else {
          maxOf(requested.lastIndexOf('/'), requested.lastIndexOf('\\'))
        }
        val reqParent = if (lastRequested == -1) "" else requested.substring(0, lastRequested)

        val lastAllowed = if (shellDialect == ShellDialect.SH) {
          allowed.lastIndexOf('/')
        } else {
          maxOf(allowed.lastIndexOf('/'), allowed.lastIndexOf('\\'))
        }
        val allowedParent = if (lastAllowed == -1) "" else allowed.substring(0, lastAllowed)
        if (reqParent != allowedParent) return false
      }

      // If requested has no path but allowed does, that's a mismatch (e.g. "git" vs "./git").
      if (!hasPath(requested, shellDialect) && hasPath(allowed, shellDialect)) return false

      return true
    }

    /**
     * The message text depends on whether the command was approved by a "*" entry or by a specific
     * entry.
     */
    private fun alreadyApproved(command: String, allowedByWildcard: Boolean = false): Approved = if (allowedByWildcard) {
      Approved("You have allowed all shell commands.")
    } else {
      Approved("You have already allowed the command `$command`.")
    }

    /**
     * Recognises the two messages built by alreadyApproved, so it must be kept in step with their
     * exact wording.
     */
    fun isAlreadyApprovedCommandMessage(message: String): Boolean = message.startsWith("You have already allowed the command ") || message == "You have allowed all shell commands."
  }
}
