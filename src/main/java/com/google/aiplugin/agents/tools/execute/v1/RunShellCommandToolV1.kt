/*
 * Provides the run_shell_command tool and the helpers that turn raw shell results into text for
 * the agent. Output text can be cut to a head and tail, have backspaces and carriage-return
 * overwrites replayed per line, and be tested for the placeholder values. Exit codes and signals
 * are turned into readable status text. calculateExitCodeInfo decides from the command's last
 * pipeline segment whether a non-zero code is really an error. RunShellCommandToolV1 supplies
 * display strings and creates a new RunShellCommandHandler for each call.
 */
package com.google.aiplugin.agents.tools.execute.v1

import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.execute.ExitCodeInfo
import com.google.studiobot.agentsdk.permissions.ShellCommandParser
import com.google.studiobot.agentsdk.permissions.ShellDialect
import com.intellij.openapi.util.SystemInfo
import java.util.Locale
import org.jetbrains.annotations.VisibleForTesting

private const val TOOL_NAME = "run_shell_command"

private const val ESC = '\u001B' // escape character

private const val BEL = '\u0007' // bell, alert

const val INCLUDE_COMMAND_IN_OUTPUT = false // Whether to include the command string in the result output

@VisibleForTesting
var defaultTimeoutMillis = 600_000L // Default max runtime of commands: 10 minutes

const val ALWAYS_USE_PTY = true // Override PTY usage, force always creating a pseudo-terminal

const val EMPTY_OUTPUT = "(empty)"

const val CAPTURED_IN_STDOUT = "(captured in stdout)"

const val MAX_OUTPUT_SIZE = 1024 * 1024 // 1 MB

const val OFFER_WITH_TIMEOUT = true

/**
 * Truncates the string to keep the first `prefixLength` and last `suffixLength` characters.
 * The middle part is replaced with a truncation indicator.
 */
fun String.truncateMiddle(prefixLength: Int = 10240, suffixLength: Int = 51200): String {
  val truncationMessage = "\n... output truncated ...\n"
  // The message is 26 characters, so with the defaults any string up to 61466 characters is
  // returned unchanged, since cutting it would not make it shorter. Every longer string comes back
  // exactly 61466 characters long.
  if (length <= prefixLength + suffixLength + truncationMessage.length) {
    return this
  }
  // Both substrings are in range because length is known to exceed prefixLength + suffixLength
  // here.
  return substring(0, prefixLength) + truncationMessage + substring(length - suffixLength)
}

fun String.collapseCarriageReturns(): String {
  // Returns the same instance when there is nothing to replay.
  if ('\r' !in this && '\b' !in this) return this
  // Splitting on newlines first keeps each overwrite inside its own line, so a backspace or
  // carriage return never reaches into the line before it.
  return split('\n').joinToString("\n") { line ->
    // Process backspaces first for the entire line.
    val processedBackspaces =
      if ('\b' in line) {
        val sb = StringBuilder()
        for (char in line) {
          if (char == '\b') {
            // A backspace with nothing before it on the line is dropped rather than deleting
            // anything.
            if (sb.isNotEmpty()) {
              sb.setLength(sb.length - 1)
            }
          } else {
            sb.append(char)
          }
        }
        sb.toString()
      } else {
        line
      }
    // Collapse carriage returns and pick the last non-empty sub-segment. Fall back to the last part if all parts are empty.
    val parts = processedBackspaces.split('\r')
    // "10%\r50%\r100%" gives "100%". A CRLF line "abc\r" splits into ["abc", ""] and keeps "abc".
    // "\r" alone gives "".
    if (parts.size > 1) parts.lastOrNull { it.isNotEmpty() } ?: parts.last() else processedBackspaces
  }
}

fun String.stripAnsi(): String {
  // Returns the same instance when there is no escape character.
  if (!contains(ESC)) return this
  return replace(Regex(""), "").replace(Regex(""), "")
}

fun isSpecialValue(value: String): Boolean {
  return value == EMPTY_OUTPUT || value == CAPTURED_IN_STDOUT
}

fun formatExitStatus(
  exitCode: Int?,
  signal: Int?,
  isWindows: Boolean = SystemInfo.isWindows,
): String? {
  // An exit code takes precedence over a signal when both are given.
  if (exitCode != null) {
    if (isWindows && (exitCode < -1 || exitCode > 255)) {
      return when (exitCode) {
        -1073741819 -> "Access violation (0xC0000005)"
        -1073741571 -> "Stack overflow (0xC00000FD)"
        -1073741510 -> ""
        -1073740791 -> "Stack buffer overrun (0xC0000409)"
        1073807366 -> ""
        else -> "" + Integer.toHexString(exitCode).uppercase(Locale.ROOT)
      }
    }
    // Every non-Windows code, and Windows codes from -1 to 255, are returned in decimal, for
    // example 1 gives "1".
    return exitCode.toString()
  }
  if (signal != null) {
    return when (signal) {
      1 -> "SIGHUP"
      2 -> "SIGINT"
      3 -> "SIGQUIT"
      4 -> "SIGILL"
      5 -> "SIGTRAP"
      6 -> "SIGABRT"
      8 -> "SIGFPE"
      9 -> "SIGKILL"
      11 -> ""
      13 -> "SIGPIPE"
      14 -> "SIGALRM"
      15 -> "SIGTERM"
      else -> "Signal $signal"
    }
  }
  // Null means neither an exit code nor a signal was recorded.
  return null
}

fun calculateExitCodeInfo(codeStr: String?, command: String, shell: String): ExitCodeInfo? {
    if (codeStr == null) return null
    // A non-numeric code is treated as an error and its raw text becomes the message.
    val code = codeStr.toIntOrNull() ?: return ExitCodeInfo(isError = true, message = codeStr)
    if (code == 0) return ExitCodeInfo(isError = false, message = "Success")

    val shellDialect = ShellDialect.fromName(shell)
    // Only the last segment of the parsed pipeline is examined below.
    val pipeline = ShellCommandParser.parse(command, shellDialect)
    if (pipeline.isEmpty()) return ExitCodeInfo(isError = true)

    val lastArgs = ShellCommandParser.tokenize(pipeline.last(), shellDialect)
    if (lastArgs.isEmpty()) return ExitCodeInfo(isError = true)
    
    // Skip env var assignments (e.g., HOME=/tmp git status)
    val kernelBinaryIndex = ShellCommandParser.skipAssignments(lastArgs, shellDialect)
    // True when every token is an assignment, leaving no program name.
    if (kernelBinaryIndex >= lastArgs.size) return ExitCodeInfo(isError = true)
    
    val subCommand = lastArgs.getOrNull(kernelBinaryIndex + 1)
    // Lowercasing lets "GREP" and "grep" take the same branch.
    val rawBinary = lastArgs[kernelBinaryIndex].lowercase()
    val binary = rawBinary.removeSuffix("").removeSuffix("").removeSuffix("")

    // For these programs, code 1 is an expected answer rather than a failure. For example, grep
    // exiting 1 gives "No matches found" with isError false, while exiting 2 is an error.
    when (binary) {
        "fc", "cmp", "diff" -> return if (code == 1) ExitCodeInfo(isError = false, message = "Differences found") else ExitCodeInfo(isError = code >= 2)
        "test", "[" -> return if (code == 1) ExitCodeInfo(isError = false, message = "Condition false") else ExitCodeInfo(isError = code >= 2)
        "findstr", "grep", "xgrep", "pgrep", "where", "which" -> return if (code == 1) ExitCodeInfo(isError = false, message = "No matches found") else ExitCodeInfo(isError = code >= 2)
        "jq" -> return if (code == 1) ExitCodeInfo(isError = false, message = "Result is false or null") else ExitCodeInfo(isError = code >= 2)
        "adb" -> {
            // Check for nested adb shell subcommands
            if (lastArgs.getOrNull(kernelBinaryIndex + 1) == "shell") {
                // Only the token right after "shell" is checked, so "adb shell test ..." exiting 1
                // counts as a false condition.
                val innerCmd = lastArgs.getOrNull(kernelBinaryIndex + 2)
                if (innerCmd == "test" && code == 1) {
                    return ExitCodeInfo(isError = false, message = "Condition false")
                }
                // Any other non-zero adb shell exit code is an error
                return ExitCodeInfo(isError = code != 0)
            }
            return ExitCodeInfo(isError = code != 0)
        }
        "git" -> {
            // A missing subcommand is null and falls to the else branch.
            return when (subCommand?.lowercase()) {
                "rev-parse", "status" -> if (code == 128) ExitCodeInfo(isError = false, message = "Not in a git repo") else ExitCodeInfo(isError = code != 0)
                "merge-base" -> if (lastArgs.contains("--is-ancestor") && code == 1) ExitCodeInfo(isError = false, message = "Not an ancestor") else ExitCodeInfo(isError = code != 0)
                "diff" -> if (code == 1) ExitCodeInfo(isError = false, message = "Differences found") else ExitCodeInfo(isError = code >= 2)
                "grep" -> if (code == 1) ExitCodeInfo(isError = false, message = "No matches found") else ExitCodeInfo(isError = code >= 2)
                else -> {
                    // Global git error 128 (fatal) or git specific
                    if (code == 128) ExitCodeInfo(isError = false, message = "Fatal error / Not a repo") else ExitCodeInfo(isError = code != 0)
                }
            }
        }
        else -> {
            return ExitCodeInfo(isError = code != 0)
        }
    }
}

fun RunShellStateProviderV1.calculateExitCodeInfo(): ExitCodeInfo? {
    // Reads the current value of the exitCode flow, so the result is null until an exit code has
    // been set.
    return calculateExitCodeInfo(exitCode.value, command, shell)
}

@ToolDescription(
  summary = "Runs a shell command in the project and returns its output and exit code",
  description =
    "The command runs in a pseudo-terminal the user can watch. Its stdout, exit code and any " +
      "signal are returned as JSON.",
  instructions =
    "Each command must be approved by the user unless their settings allow it. Give a short " +
      "description of what the command does. Set interactive only when the command needs the " +
      "user's input. Prefer the search and file tools for reading and editing files.",
)
@ToolResult(description = "A JSON object with the command, its directory, output and exit status")
class RunShellCommandToolV1 : Tool<RunShellCommandArgsV1> {
  override val name = TOOL_NAME

  override val icon = BasicToolIcon.SHELL

  override fun getRunningDisplayText(args: RunShellCommandArgsV1) =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.runShellCommand.running", args.command)

  override fun getCompletedDisplayText(args: RunShellCommandArgsV1) =
    AgentsCoreBundle.message("sml.studiobot.agent.tool.runShellCommand.completed", args.command)

  /**
   * Each call creates a new handler bound to that call's context and arguments.
   */
  override fun createHandler(context: ToolContext, args: RunShellCommandArgsV1) =
    RunShellCommandHandler(context, args)
}
