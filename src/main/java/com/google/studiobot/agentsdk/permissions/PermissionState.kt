package com.google.studiobot.agentsdk.permissions

import java.io.File
import kotlinx.serialization.Serializable

/** The stored state of one [Permission]. */
@Serializable
sealed class PermissionState {
  /** Views this state as an [ExecutePermissionState]: approved allows, denied forbids `*`. */
  fun toExecutePermissionState(): ExecutePermissionState =
    when (this) {
      is ExecutePermissionState -> this
      else -> ExecutePermissionState(allMatch(PermissionDecision.APPROVED), allMatch(PermissionDecision.DENIED))
    }

  /** Views this state as an [McpPermissionState]: approved allows every tool. */
  fun toMcpPermissionState(): McpPermissionState =
    when (this) {
      is McpPermissionState -> this
      else -> McpPermissionState(allMatch(PermissionDecision.APPROVED))
    }

  /** Views this state as a [FilePermissionState]: approved includes, denied excludes `*`. */
  fun toFilePermissionState(): FilePermissionState =
    when (this) {
      is FilePermissionState -> this
      else -> FilePermissionState(allMatch(PermissionDecision.APPROVED), allMatch(PermissionDecision.DENIED))
    }

  private fun allMatch(decision: PermissionDecision): List<String> =
    if (this is SimplePermissionState && this.decision == decision) listOf("*") else emptyList()

  companion object {
    val STATE_APPROVED: PermissionState = SimplePermissionState(PermissionDecision.APPROVED)
    val STATE_DENIED: PermissionState = SimplePermissionState(PermissionDecision.DENIED)
    val STATE_ASK: PermissionState = SimplePermissionState(PermissionDecision.ASK)

    /** True if [entries] holds the `*` entry that matches everything. */
    fun isAllMatch(entries: List<String>): Boolean = "*" in entries
  }
}

/** One fixed [decision] for everything the permission covers. */
@Serializable
data class SimplePermissionState(val decision: PermissionDecision) : PermissionState() {
  companion object {
    /** True if [state] is a simple state that approves. */
    fun isApproved(state: PermissionState?): Boolean =
      state is SimplePermissionState && state.decision is PermissionDecision.Approved
  }
}

/** Folders (or files) a file permission is allowed for and denied for; `*` stands for all. */
@Serializable
data class FilePermissionState(
  val includedFiles: List<String> = emptyList(),
  val excludedFiles: List<String> = emptyList(),
) : PermissionState() {
  /** True if [file] is, or is inside, an included entry. */
  fun isIncluded(file: File): Boolean = covers(includedFiles, file)

  /** True if [file] is, or is inside, an excluded entry. */
  fun isExcluded(file: File): Boolean = covers(excludedFiles, file)

  private fun covers(entries: List<String>, file: File): Boolean {
    val path = file.toPath().toAbsolutePath().normalize()
    return entries.any { it == "*" || path.startsWith(File(it).toPath().toAbsolutePath().normalize()) }
  }

  companion object {
    /** Returns [state] with [files] added to the included entries and taken off the excluded. */
    fun updateIncludedFiles(state: PermissionState, files: List<File>): FilePermissionState {
      val current = state.toFilePermissionState()
      val paths = files.map { it.path }
      return FilePermissionState((current.includedFiles + paths).distinct(), current.excludedFiles - paths.toSet())
    }

    /** Returns [state] with [files] added to the excluded entries and taken off the included. */
    fun updateExcludedFiles(state: PermissionState, files: List<File>): FilePermissionState {
      val current = state.toFilePermissionState()
      val paths = files.map { it.path }
      return FilePermissionState(current.includedFiles - paths.toSet(), (current.excludedFiles + paths).distinct())
    }
  }
}

/** Shell commands (or command prefixes) that are allowed and denied; `*` stands for all. */
@Serializable
data class ExecutePermissionState(
  val allowedCommands: List<String> = emptyList(),
  val disallowedCommands: List<String> = emptyList(),
) : PermissionState() {
  companion object {
    /** Returns this state with [commands] allowed and no longer denied. */
    fun PermissionState.updateAllowedCommands(commands: List<String>): ExecutePermissionState {
      val current = toExecutePermissionState()
      return ExecutePermissionState(
        (current.allowedCommands + commands).distinct(),
        current.disallowedCommands - commands.toSet(),
      )
    }
  }
}

/** The tools of one MCP server that are allowed; `*` stands for all. */
@Serializable
data class McpPermissionState(val allowedTools: List<String> = emptyList()) : PermissionState() {
  companion object {
    /** Returns this state with [tools] allowed. */
    fun PermissionState.updateAllowedTools(tools: List<String>): McpPermissionState =
      McpPermissionState((toMcpPermissionState().allowedTools + tools).distinct())
  }
}
